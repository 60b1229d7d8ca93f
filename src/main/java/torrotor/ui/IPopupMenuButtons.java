package torrotor.ui;

import java.util.LinkedList;

/**
 * A panel that offers the buttons of its tool popup menu.
 */
public interface IPopupMenuButtons {
    /**
     * Entries are untyped Objects, so callers must check each entry's type.
     */
    public LinkedList<Object> getPopupMenuButtons();
}
