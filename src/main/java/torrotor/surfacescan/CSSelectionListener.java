package torrotor.surfacescan;

/**
 * Told when the selection of a ControllableShape3D changes, and whether the selected shape is
 * an overlay.
 */
public interface CSSelectionListener {
    public void selectionChanged(boolean selected);

    /**
     * Reported apart from selectionChanged: whether the selected shape is an overlay.
     */
    public void overlaySelectionChanged(boolean isOverlay);
}
