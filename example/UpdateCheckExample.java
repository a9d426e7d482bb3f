import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import melvavo.utils.UpdateManager;

/**
 * Beispiel für den Aufruf durch die Anwendung: Öffnet das Hauptfenster
 * und startet dabei die Updateprüfung.
 */
public final class UpdateCheckExample {

    public static void main(String[] args) {
        // Swing components must be created and shown on the event dispatch thread, so the whole
        // setup runs there.
        SwingUtilities.invokeLater(() -> {
            JFrame frame =
                    new JFrame(
                            "MelvaVo "
                                    + UpdateManager.getCurrentVersion());

            frame.setDefaultCloseOperation(
                    JFrame.EXIT_ON_CLOSE);

            frame.setSize(640, 400);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            // Called once the frame is visible, passing it along.
            UpdateManager.checkForUpdatesAsync(frame);
        });
    }
}
