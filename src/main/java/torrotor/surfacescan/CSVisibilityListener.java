package torrotor.surfacescan;

/**
 * Told when the visibility of a ControllableShape3D changes.
 */
public interface CSVisibilityListener {
    /**
     * Receives the new state: true once the shape is shown, false once hidden.
     */
    public void visibilityChanged(boolean visible);
}
