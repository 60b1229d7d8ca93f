package torrotor.renderer.attributes;

/**
 * A named rendering attribute kept in the renderer's Context; the name is the key under which
 * the renderer and its panels look it up.
 */
public abstract class Attr {

    /**
     * Fixed at construction, so the key it was added under stays valid.
     */
    private final String m_Name;

    protected Attr(String name) {
        m_Name = name;
    }

    public String getName() {
        return m_Name;
    }
}
