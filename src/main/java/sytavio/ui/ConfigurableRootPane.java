/*
 * Stacks child components vertically in a transparent panel aligned top-left. Adding and clearing
 * are queued onto the Swing event thread with invokeLater, so callers may use them from any
 * thread, but the change has not yet happened when the call returns.
 */
package sytavio.ui;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ConfigurableRootPane extends JPanel {

    public ConfigurableRootPane() {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(JComponent.LEFT_ALIGNMENT);
        setAlignmentY(JComponent.TOP_ALIGNMENT);
        setOpaque(false);
    }

    public void removeAllComponents() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                removeAll();
                revalidate();
            }
        });
    }

    public void setComponent(final JComponent c) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Containment is checked by identity, so setting the same component again has no
                // effect.
                if (!doesAlreadyContain(c)) {
                    add(c);
                    revalidate();
                }
            }
        });
    }

    private boolean doesAlreadyContain(JComponent c) {
        Component[] comps = getComponents();

        if (comps == null || comps.length <= 0) {
            return false;
        }

        else for (Component contained : comps)
            if (contained == c) {
                return true;
            }

        return false;
    }
}
