package sytavio.view.graphics;

/**
 * Anchor for loading the tooth pictures and button images of this package.
 */
public class Images {
}
