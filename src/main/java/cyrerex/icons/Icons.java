package cyrerex.icons;

/**
 * Anchor class for the look and feel's images: Icons.class.getResource(name) resolves a file name
 * against this package, so the images sit in cyrerex/icons on the classpath.
 */
public class Icons {
}
