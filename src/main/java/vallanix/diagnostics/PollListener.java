package vallanix.diagnostics;

import java.util.EventListener;

/**
 *  For convenience the polling data is returned only to
 * the ones who are concerned. To achieve this this class is a specialisation of
 * {@link java.util.EventListener} with a method <i>pollResultChanged()</i>.
 */
public interface PollListener extends EventListener {
    /**
     * Called when polled data has changed.
     */
    public void pollResultChanged(PollEvent event);
}
