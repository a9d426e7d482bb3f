/*
 * Checks a remote JSON list of releases in the background and picks the newest entry for the
 * running operating system. If that entry is newer than the installed version, it asks the user on
 * the Swing event thread whether to download it. Control passes from the asynchronous HTTP check
 * through version parsing to a chain of dialogs: confirm, choose a target file, confirm overwrite,
 * download with a progress dialog, then optionally open the installer. One shared HTTP client and
 * one base address serve both the version file and the installer download. Failures of the
 * background check are only logged, while download failures are shown to the user.
 */
package melvavo.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prüft im Hintergrund, ob eine neue Version verfügbar ist.
 * Bei Bestätigung durch den Benutzer wird die Installationsdatei für das
 * aktuelle Betriebssystem heruntergeladen und auf Wunsch geöffnet.
 */
public final class UpdateManager {

    /**
     * Read once when the class loads, from the system property melvavo.update.url or else the
     * default. The value must end with a slash, because VERSION_URL appends a file name to it and
     * downloadUpdate resolves the installer name against it. Without the slash, URI.resolve would
     * replace the last path segment.
     */
    private static final String BASE_URL =
            System.getProperty(
                    "melvavo.update.url",
                    "https://updates.example/melvavo/");

    /**
     * Address of the JSON release list that checkForUpdatesAsync fetches and findNewestVersion
     * parses.
     */
    private static final String VERSION_URL =
            BASE_URL + "version.json";

    /**
     * Set on the shared client, so it limits connection setup for both the version check and the
     * download.
     */
    private static final Duration CONNECT_TIMEOUT =
            Duration.ofSeconds(10);

    /**
     * Used only for the version check; the download request sets its own, much longer timeout.
     */
    private static final Duration REQUEST_TIMEOUT =
            Duration.ofSeconds(20);

    /**
     * Shared by every request in this class. Redirect.NORMAL follows redirects except from HTTPS
     * to HTTP.
     */
    private static final HttpClient HTTP_CLIENT =
            HttpClient.newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();

    /**
     * Only static members exist, so instances are never needed.
     */
    private UpdateManager() {
    }

    /**
     * Startet eine asynchrone Updateprüfung. Das Anwendungsfenster wird
     * dabei nicht blockiert. Fehler führen bewusst nicht zu
     * Dialogen, damit die Anwendungsnutzung nicht gestört wird.
     *
     * @param parent Übergeordnetes Fenster für Dialoge
     */
    public static void checkForUpdatesAsync(Component parent) {
        // Read once so that the User-Agent header and the later comparison both use the same
        // value.
        String currentVersion = getCurrentVersion();

        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(URI.create(VERSION_URL))
                        .timeout(REQUEST_TIMEOUT)
                        .header("Accept", "application/json")
                        .header(
                                "User-Agent",
                                "MelvaVo/" + currentVersion)
                        .GET()
                        .build();

        // sendAsync returns at once, and the following stages run on the client's threads, not on
        // the Swing event thread.
        HTTP_CLIENT
                .sendAsync(
                        request,
                        HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // A status outside 200 to 299 throws here, which skips thenAccept and goes
                    // straight to exceptionally.
                    if (response.statusCode() < 200
                            || response.statusCode() >= 300) {
                        throw new IllegalStateException(
                                "Versionsprüfung fehlgeschlagen. "
                                        + "HTTP-Status: "
                                        + response.statusCode());
                    }

                    // JSON errors thrown by findNewestVersion also end up in exceptionally,
                    // wrapped in a CompletionException.
                    return findNewestVersion(response.body());
                })
                .thenAccept(updateInfo -> {
                    // A null result means no valid entry matched this operating system.
                    if (updateInfo == null) {
                        return;
                    }

                    // The update must be strictly newer than the current version. With the current
                    // version "development", compareVersions returns 0, so no dialog appears.
                    if (compareVersions(
                            updateInfo.version(),
                            currentVersion) <= 0) {
                        return;
                    }

                    // Dialogs must be created on the event thread, and this stage runs on an HTTP
                    // client thread.
                    SwingUtilities.invokeLater(() ->
                            showUpdateDialog(
                                    parent,
                                    currentVersion,
                                    updateInfo));
                })
                .exceptionally(exception -> {
                    // The exception arrives wrapped, so getRootCauseMessage walks to the innermost
                    // cause to get a readable message.
                    System.err.println(
                            "Die Updateprüfung konnte nicht "
                                    + "durchgeführt werden: "
                                    + getRootCauseMessage(
                                    exception));

                    // Returning null completes the future normally, so the failure is not
                    // propagated any further.
                    return null;
                });
    }

    /**
     * Liest die aktuelle Anwendungsversion aus der Systemeigenschaft
     * melvavo.version oder aus dem Manifest.
     *
     * <p>Im lokalen Entwicklungsbetrieb ohne
     * Versionsinformation wird kein Updatehinweis für eine neuere
     * veröffentlichte Version angezeigt.</p>
     */
    public static String getCurrentVersion() {
        // The system property takes precedence over the manifest, which allows a version to be
        // forced at launch.
        String systemVersion =
                System.getProperty("melvavo.version");

        if (systemVersion != null
                && !systemVersion.isBlank()) {
            return systemVersion.trim();
        }

        // getPackage can return null, and getImplementationVersion is null when no manifest
        // supplies an Implementation-Version, for example when running from a classes directory.
        Package applicationPackage =
                UpdateManager.class.getPackage();

        if (applicationPackage != null) {
            String manifestVersion =
                    applicationPackage
                            .getImplementationVersion();

            if (manifestVersion != null
                    && !manifestVersion.isBlank()) {
                return manifestVersion.trim();
            }
        }

        // This sentinel is recognized by compareVersions and showUpdateDialog.
        return "development";
    }

    private static UpdateInfo findNewestVersion(
            String jsonText) {

        // Malformed text throws a JSONException, which aborts the whole search.
        JSONObject root =
                new JSONObject(jsonText);

        // Throws if the key "versionen" is missing or its value is not an array.
        JSONArray versions =
                root.getJSONArray("versionen");

        String currentOs = getCurrentOs();
        UpdateInfo newestVersion = null;

        for (int index = 0;
             index < versions.length();
             index++) {

            // An element that is not an object throws here and ends the search. It is not simply
            // skipped.
            JSONObject entry =
                    versions.getJSONObject(index);

            // optString with an empty default turns missing keys into empty strings, and the check
            // below skips those entries.
            String version =
                    entry.optString("version", "")
                            .trim();

            String fileName =
                    entry.optString("name", "")
                            .trim();

            // Lower-cased so that an entry such as "Win" matches the lower-case value returned by
            // getCurrentOs.
            String operatingSystem =
                    entry.optString("os", "")
                            .trim()
                            .toLowerCase();

            if (version.isEmpty()
                    || fileName.isEmpty()
                    || operatingSystem.isEmpty()) {

                continue;
            }

            // The OS value is compared exactly. An "unknown" system matches only entries whose os
            // is literally "unknown".
            if (!operatingSystem.equals(currentOs)) {
                continue;
            }

            // The name later becomes the suggested local file name and is resolved against
            // BASE_URL, so names that could point into another directory are rejected.
            if (!isSafeFileName(fileName)) {
                System.err.println(
                        "Ungültiger Dateiname in version.json: "
                                + fileName);

                continue;
            }

            UpdateInfo candidate =
                    new UpdateInfo(
                            version,
                            fileName);

            // Only a strictly greater version replaces the current best, so among equal versions
            // the first entry wins. Given entries "1.2" and "1.10", the result is "1.10", because
            // the parts are compared as numbers and 10 is greater than 2.
            if (newestVersion == null
                    || compareVersions(
                    candidate.version(),
                    newestVersion.version()) > 0) {

                newestVersion = candidate;
            }
        }

        return newestVersion;
    }

    /**
     * Rejects any name containing "/", "\" or "..". For example, "../x.exe" is rejected, and so is
     * "setup..exe", because it contains "..".
     */
    private static boolean isSafeFileName(String fileName) {
        return !fileName.contains("/")
                && !fileName.contains("\\")
                && !fileName.contains("..");
    }

    /**
     * Maps os.name to one of the keys expected in the JSON "os" field. The checks run in this
     * order, so "Windows 10" yields "win", "Mac OS X" yields "mac", and "Linux" yields "linux"
     * through "nux". Anything else yields "unknown".
     */
    private static String getCurrentOs() {
        String osName =
                System.getProperty("os.name", "")
                        .toLowerCase();

        if (osName.contains("win")) {
            return "win";
        }

        if (osName.contains("mac")) {
            return "mac";
        }

        if (osName.contains("nix")
                || osName.contains("nux")
                || osName.contains("aix")) {

            return "linux";
        }

        return "unknown";
    }

    private static void showUpdateDialog(
            Component parent,
            String currentVersion,
            UpdateInfo updateInfo) {

        // Replaces the sentinel with a readable label for display only. The value passed on is
        // unchanged.
        String displayedCurrentVersion =
                "development".equals(currentVersion)
                        ? "Entwicklungsumgebung"
                        : currentVersion;

        String message =
                "Eine neue Version von MelvaVo "
                        + "ist verfügbar."
                        + "\n\nInstallierte Version: "
                        + displayedCurrentVersion
                        + "\nNeue Version: "
                        + updateInfo.version()
                        + "\n\nMöchten Sie die neue Version "
                        + "herunterladen?";

        // A modal dialog. Closing it returns CLOSED_OPTION, which the next check treats the same
        // as No.
        int result =
                JOptionPane.showConfirmDialog(
                        parent,
                        message,
                        "Neue Version verfügbar",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE);

        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        chooseDownloadLocation(parent, updateInfo);
    }

    private static void chooseDownloadLocation(
            Component parent,
            UpdateInfo updateInfo) {

        JFileChooser fileChooser =
                new JFileChooser();

        fileChooser.setDialogTitle(
                "Neue Version speichern");

        // Pre-fills the server's file name, which was already checked by isSafeFileName, in the
        // chooser's current directory.
        fileChooser.setSelectedFile(
                new File(updateInfo.fileName()));

        addFileFilter(
                fileChooser,
                updateInfo.fileName());

        int result =
                fileChooser.showSaveDialog(parent);

        // Both Cancel and closing the chooser end the flow without any download.
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // The user may type any name here. The extension is not enforced by the filter.
        Path targetFile =
                fileChooser
                        .getSelectedFile()
                        .toPath();

        // The download opens the file with TRUNCATE_EXISTING, so an existing file would be
        // overwritten without this confirmation.
        if (Files.exists(targetFile)) {
            int overwriteResult =
                    JOptionPane.showConfirmDialog(
                            parent,
                            "Die Datei existiert bereits."
                                    + "\nMöchten Sie sie überschreiben?",
                            "Datei überschreiben",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);

            if (overwriteResult != JOptionPane.YES_OPTION) {
                return;
            }
        }

        downloadUpdate(
                parent,
                updateInfo,
                targetFile);
    }

    /**
     * Selects a filter from the extension, ignoring case; for example, "Setup.EXE" gets the exe
     * filter. Other extensions add no filter, and the chooser keeps its default.
     */
    private static void addFileFilter(
            JFileChooser fileChooser,
            String fileName) {

        String lowerName =
                fileName.toLowerCase();

        if (lowerName.endsWith(".exe")) {
            fileChooser.setFileFilter(
                    new FileNameExtensionFilter(
                            "Windows-Installationsdatei (*.exe)",
                            "exe"));

            return;
        }

        if (lowerName.endsWith(".msi")) {
            fileChooser.setFileFilter(
                    new FileNameExtensionFilter(
                            "Windows Installer (*.msi)",
                            "msi"));

            return;
        }

        if (lowerName.endsWith(".deb")) {
            fileChooser.setFileFilter(
                    new FileNameExtensionFilter(
                            "Debian-Paket (*.deb)",
                            "deb"));

            return;
        }

        if (lowerName.endsWith(".dmg")) {
            fileChooser.setFileFilter(
                    new FileNameExtensionFilter(
                            "macOS-Installationsdatei (*.dmg)",
                            "dmg"));
        }
    }

    /**
     * Runs on the event thread. It builds a modal progress dialog and runs the transfer in a
     * SwingWorker. done() later reports success or failure, or deletes the partial file.
     */
    private static void downloadUpdate(
            Component parent,
            UpdateInfo updateInfo,
            Path targetFile) {

        // URLEncoder applies form encoding, which turns spaces into "+". Replacing "+" with "%20"
        // gives a proper path segment, so "my setup.exe" becomes "my%20setup.exe". The name
        // contains no slash, so it resolves to a single segment under BASE_URL.
        URI downloadUri =
                URI.create(BASE_URL)
                        .resolve(
                                URLEncoder.encode(
                                        updateInfo.fileName(),
                                        StandardCharsets.UTF_8)
                                        .replace("+", "%20"));

        // A far longer limit than the version check, allowing for large installers.
        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(downloadUri)
                        .timeout(Duration.ofMinutes(30))
                        .header(
                                "User-Agent",
                                "MelvaVo/"
                                        + getCurrentVersion())
                        .GET()
                        .build();

        // Falls back to the enclosing window of parent; the owner may be null if parent is null or
        // not shown in a window.
        Window owner =
                parent instanceof Window window
                        ? window
                        : SwingUtilities
                        .getWindowAncestor(parent);

        // APPLICATION_MODAL makes setVisible at the end of this method block until done() disposes
        // the dialog.
        JDialog progressDialog =
                new JDialog(
                        owner,
                        "Update wird heruntergeladen",
                        Dialog.ModalityType.APPLICATION_MODAL);

        JLabel statusLabel =
                new JLabel(
                        "Download wird vorbereitet ...");

        JProgressBar progressBar =
                new JProgressBar(0, 100);

        progressBar.setStringPainted(true);
        // Stays indeterminate until the first progress event arrives, and it never leaves that
        // state if the size is unknown.
        progressBar.setIndeterminate(true);

        JButton cancelButton =
                new JButton("Abbrechen");

        JPanel contentPanel =
                new JPanel(
                        new BorderLayout(
                                10,
                                10));

        contentPanel.setBorder(
                BorderFactory.createEmptyBorder(
                        15,
                        15,
                        15,
                        15));

        contentPanel.add(
                statusLabel,
                BorderLayout.NORTH);

        contentPanel.add(
                progressBar,
                BorderLayout.CENTER);

        JPanel buttonPanel =
                new JPanel(
                        new FlowLayout(
                                FlowLayout.RIGHT));

        buttonPanel.add(cancelButton);

        contentPanel.add(
                buttonPanel,
                BorderLayout.SOUTH);

        progressDialog.setContentPane(
                contentPanel);

        // Closing the window is routed through the listener below, which asks for confirmation
        // before cancelling.
        progressDialog.setDefaultCloseOperation(
                JDialog.DO_NOTHING_ON_CLOSE);

        progressDialog.setSize(
                460,
                145);

        progressDialog.setResizable(false);

        progressDialog.setLocationRelativeTo(
                parent);

        // doInBackground runs on a worker thread, while done() and the property listener run on
        // the event thread.
        var worker =
                new SwingWorker<Path, Integer>() {

                    // Volatile because the worker thread writes these fields and the listener
                    // reads them on the event thread.
                    private volatile long downloadedBytes;

                    // -1 means the server sent no Content-Length.
                    private volatile long totalBytes = -1;

                    @Override
                    protected Path doInBackground()
                            throws Exception {

                        // A blocking call, acceptable here because it runs on the worker thread.
                        // It returns once the headers arrive, and the body is read later as a
                        // stream.
                        HttpResponse<InputStream> response =
                                HTTP_CLIENT.send(
                                        request,
                                        HttpResponse.BodyHandlers
                                                .ofInputStream());

                        // The unread body is closed before throwing so the connection is released.
                        if (response.statusCode() < 200
                                || response.statusCode() >= 300) {

                            InputStream ignored =
                                    response.body();

                            if (ignored != null) {
                                ignored.close();
                            }

                            throw new IllegalStateException(
                                    "Download fehlgeschlagen. "
                                            + "HTTP-Status: "
                                            + response.statusCode());
                        }

                        // Without this header, totalBytes stays -1, no progress is set, and the
                        // bar stays indeterminate.
                        totalBytes =
                                response.headers()
                                        .firstValueAsLong(
                                                "Content-Length")
                                        .orElse(-1L);

                        // getParent is null for a root path, so the directories are only created
                        // when a parent exists.
                        Path parentDirectory =
                                targetFile
                                        .toAbsolutePath()
                                        .getParent();

                        if (parentDirectory != null) {
                            Files.createDirectories(
                                    parentDirectory);
                        }

                        try (InputStream inputStream =
                                     response.body();
                             OutputStream outputStream =
                                     Files.newOutputStream(
                                             targetFile,
                                             StandardOpenOption.CREATE,
                                             StandardOpenOption.TRUNCATE_EXISTING,
                                             StandardOpenOption.WRITE)) {

                            // Copies in 64 KiB chunks, checking for cancellation between chunks.
                            byte[] buffer =
                                    new byte[64 * 1024];

                            int bytesRead;

                            // read returns -1 at end of stream; a read of zero bytes just loops
                            // again.
                            while ((bytesRead =
                                    inputStream.read(buffer)) >= 0) {

                                // cancel(true) sets the cancelled flag and interrupts the thread.
                                // Checking the flag per chunk stops writing within one buffer.
                                if (isCancelled()) {
                                    throw new DownloadCancelledException();
                                }

                                outputStream.write(
                                        buffer,
                                        0,
                                        bytesRead);

                                // Example: after 5,242,880 of 20,971,520 bytes, progress is
                                // 5,242,880 × 100 / 20,971,520 = 25. The long arithmetic avoids
                                // int overflow on large files, and Math.min caps the value at 100
                                // if the server sends more than it announced.
                                downloadedBytes +=
                                        bytesRead;

                                if (totalBytes > 0) {
                                    int progress =
                                            (int) Math.min(
                                                    100,
                                                    downloadedBytes
                                                            * 100
                                                            / totalBytes);

                                    // setProgress fires the "progress" property change on the
                                    // event thread. Rapid updates may be merged, and unchanged
                                    // values fire nothing.
                                    setProgress(progress);
                                }
                            }
                        } finally {
                            // Nach einem Abbruch erst löschen, wenn die Datei geschlossen ist.
                            if (isCancelled()) {
                                deleteIncompleteFile(
                                        targetFile);
                            }
                        }

                        // This path becomes the result of get() in done().
                        return targetFile;
                    }

                    @Override
                    protected void done() {
                        // Disposing ends the modal setVisible call in the enclosing method.
                        progressDialog.dispose();

                        // After cancel(), isCancelled is true even if doInBackground already
                        // finished. deleteIfExists tolerates a file already removed by the finally
                        // block.
                        if (isCancelled()) {
                            deleteIncompleteFile(
                                    targetFile);

                            return;
                        }

                        try {
                            // get() wraps any exception from doInBackground in an
                            // ExecutionException.
                            Path downloadedFile =
                                    get();

                            showDownloadFinishedDialog(
                                    parent,
                                    downloadedFile,
                                    updateInfo);

                        } catch (Exception exception) {
                            // Any failure removes the partially written file before the result is
                            // reported.
                            deleteIncompleteFile(
                                    targetFile);

                            Throwable cause =
                                    exception.getCause();

                            // A user-initiated cancellation ends silently, without an error
                            // dialog.
                            if (cause
                                    instanceof DownloadCancelledException) {

                                return;
                            }

                            // Shows the innermost cause's message, for example the HTTP status
                            // text thrown above.
                            JOptionPane.showMessageDialog(
                                    parent,
                                    "Die neue Version konnte "
                                            + "nicht heruntergeladen werden."
                                            + "\n\n"
                                            + getRootCauseMessage(
                                            exception),
                                    "Download fehlgeschlagen",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                };

        // Only "progress" events are handled. SwingWorker also fires "state" changes, which are
        // ignored.
        worker.addPropertyChangeListener(
                event -> {
                    if (!"progress".equals(
                            event.getPropertyName())) {

                        return;
                    }

                    int progress =
                            (Integer) event.getNewValue();

                    progressBar.setIndeterminate(false);
                    progressBar.setValue(progress);

                    // Example text: "Heruntergeladen: 2.5 MB von 10.0 MB". The part after "von" is
                    // omitted when the size is unknown.
                    statusLabel.setText(
                            "Heruntergeladen: "
                                    + formatFileSize(
                                    worker.downloadedBytes)
                                    + (worker.totalBytes > 0
                                    ? " von "
                                    + formatFileSize(
                                    worker.totalBytes)
                                    : ""));
                });

        cancelButton.addActionListener(
                event -> {
                    // The confirmation is shown over the progress dialog, and the download keeps
                    // running while it is open.
                    int result =
                            JOptionPane.showConfirmDialog(
                                    progressDialog,
                                    "Möchten Sie den Download wirklich "
                                            + "abbrechen?",
                                    "Download abbrechen",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);

                    if (result == JOptionPane.YES_OPTION) {
                        // Disabled so the cancel cannot be triggered a second time.
                        cancelButton.setEnabled(false);

                        worker.cancel(true);
                    }
                });

        progressDialog.addWindowListener(
                new WindowAdapter() {

                    @Override
                    public void windowClosing(
                            WindowEvent event) {

                        // Reuses the button's confirmation logic for the window's close box.
                        cancelButton.doClick();
                    }
                });

        // Must come before setVisible, because the modal setVisible blocks. In the reverse order,
        // the worker would not start until the dialog was closed.
        worker.execute();

        progressDialog.setVisible(true);
    }

    /**
     * Called from done() on the event thread after a successful download.
     */
    private static void showDownloadFinishedDialog(
            Component parent,
            Path downloadedFile,
            UpdateInfo updateInfo) {

        String message =
                "Die Version "
                        + updateInfo.version()
                        + " wurde erfolgreich "
                        + "heruntergeladen.\n\n"
                        + downloadedFile.toAbsolutePath()
                        + "\n\nMöchten Sie die "
                        + "Installationsdatei jetzt öffnen?";

        int result =
                JOptionPane.showConfirmDialog(
                        parent,
                        message,
                        "Download abgeschlossen",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE);

        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        openInstaller(
                parent,
                downloadedFile);
    }

    private static void openInstaller(
            Component parent,
            Path downloadedFile) {

        try {
            // An unsupported platform throws so that it gets the same error dialog as a failed
            // open.
            if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop()
                    .isSupported(
                            Desktop.Action.OPEN)) {

                throw new UnsupportedOperationException(
                        "Das Öffnen von Dateien wird auf "
                                + "diesem System nicht "
                                + "unterstützt.");
            }

            // Opens the file with the system's default application for its type.
            Desktop.getDesktop()
                    .open(downloadedFile.toFile());

        } catch (Exception exception) {
            // Shows the absolute path so the user can open the file by hand.
            JOptionPane.showMessageDialog(
                    parent,
                    "Die Installationsdatei konnte nicht "
                            + "automatisch geöffnet werden."
                            + "\n\nBitte öffnen Sie die Datei "
                            + "manuell:\n"
                            + downloadedFile.toAbsolutePath()
                            + "\n\n"
                            + exception.getMessage(),
                    "Installationsdatei öffnen",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns a negative number, zero or a positive number, like a Comparator. Missing parts count
     * as 0, so "1.2" and "1.2.0" compare equal, while "1.10" is greater than "1.9".
     */
    static int compareVersions(
            String firstVersion,
            String secondVersion) {

        // Eine Entwicklungsversion gilt nie als veraltet.
        if ("development".equalsIgnoreCase(
                secondVersion)) {
            return 0;
        }

        List<Integer> firstParts =
                parseVersion(firstVersion);

        List<Integer> secondParts =
                parseVersion(secondVersion);

        // The shorter list is padded with zeros up to the length of the longer one.
        int maximumLength =
                Math.max(
                        firstParts.size(),
                        secondParts.size());

        for (int index = 0;
             index < maximumLength;
             index++) {

            int firstPart =
                    index < firstParts.size()
                            ? firstParts.get(index)
                            : 0;

            int secondPart =
                    index < secondParts.size()
                            ? secondParts.get(index)
                            : 0;

            int comparison =
                    Integer.compare(
                            firstPart,
                            secondPart);

            if (comparison != 0) {
                return comparison;
            }
        }

        return 0;
    }

    /**
     * Each dot-separated part keeps only its leading digits, so "1.2.3-beta" becomes [1, 2, 3]. A
     * part with no leading digits, such as "rc1", becomes 0.
     */
    private static List<Integer> parseVersion(
            String version) {

        List<Integer> parts =
                new ArrayList<>();

        // A null version is treated as empty; splitting "" yields one empty part, which becomes 0.
        String normalizedVersion =
                version == null
                        ? ""
                        : version.trim();

        String[] versionParts =
                normalizedVersion.split("\\.");

        for (String versionPart : versionParts) {
            // When the part does not start with a digit, the pattern does not match and the text
            // is returned unchanged, so the check below fails.
            String numericPart =
                    versionPart.replaceFirst(
                            "^([0-9]+).*$",
                            "$1");

            if (!numericPart.matches("[0-9]+")) {
                parts.add(0);
                continue;
            }

            try {
                parts.add(
                        Integer.valueOf(
                                numericPart));
            } catch (NumberFormatException exception) {
                // A digit run too large for an int, such as "99999999999", counts as the largest
                // possible part.
                parts.add(
                        Integer.MAX_VALUE);
            }
        }

        // split drops trailing empty strings, so an input like "." gives no parts; a single 0 is
        // added so the result is never empty.
        if (parts.isEmpty()) {
            parts.add(0);
        }

        return parts;
    }

    /**
     * Used after cancellation or failure. Errors are only logged, so cleanup never replaces the
     * original error.
     */
    private static void deleteIncompleteFile(
            Path targetFile) {

        try {
            Files.deleteIfExists(targetFile);
        } catch (Exception exception) {
            System.err.println(
                    "Unvollständige Datei konnte nicht "
                            + "gelöscht werden: "
                            + targetFile);
        }
    }

    /**
     * Uses binary units. For example, 1536 bytes gives 1536 / 1024 = 1.5 KB, and 3,145,728 bytes
     * gives 3.0 MB. String.format uses the default locale, so the decimal separator may be a
     * comma.
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " Byte";
        }

        double kilobytes =
                bytes / 1024.0;

        if (kilobytes < 1024) {
            return String.format(
                    "%.1f KB",
                    kilobytes);
        }

        double megabytes =
                kilobytes / 1024.0;

        return String.format(
                "%.1f MB",
                megabytes);
    }

    /**
     * Follows getCause to the innermost exception. When that exception has no message, its simple
     * class name is used, for example "ConnectException".
     */
    private static String getRootCauseMessage(
            Throwable throwable) {

        Throwable cause =
                throwable;

        while (cause.getCause() != null) {
            cause =
                    cause.getCause();
        }

        String message =
                cause.getMessage();

        return message == null
                || message.isBlank()
                ? cause
                .getClass()
                .getSimpleName()
                : message;
    }

    /**
     * Holds the version and file name of the entry chosen by findNewestVersion.
     */
    private record UpdateInfo(
            String version,
            String fileName) {
    }

    /**
     * Thrown from the copy loop to stop writing once the worker is cancelled. done() recognizes it
     * as a cancellation, not an error.
     */
    private static final class DownloadCancelledException
            extends Exception {
    }
}
