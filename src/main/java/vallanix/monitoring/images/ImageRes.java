/*
 * Declares an empty class with no members in this package.
 */
package vallanix.monitoring.images;

public class ImageRes {

}
