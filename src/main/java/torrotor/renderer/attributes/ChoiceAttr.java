package torrotor.renderer.attributes;

/**
 * A rendering attribute chosen from a list (the display axis field of the renderer).
 */
public class ChoiceAttr extends Attr {

    /**
     * Holds only the name; no chosen value is kept here.
     */
    public ChoiceAttr(String name) {
        super(name);
    }
}
