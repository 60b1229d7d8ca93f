package torrotor.renderer.attributes;

/**
 * A text rendering attribute (the data file name field of the renderer).
 */
public class StringAttr extends Attr {

    public StringAttr(String name) {
        super(name);
    }
}
