package torrotor.renderer;

/**
 * Told when the eye point of the volume rendering has moved.
 */
public interface VolRendListener {
    /**
     * Carries no argument, so a listener fetches the new eye point itself.
     */
    public void eyePtChanged();
}
