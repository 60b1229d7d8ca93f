/*
 * Empty class passed to UITools.loadIcon as the reference class for loading the header's icon
 * files.
 */
package beltalio.images;

public class ImageRes {
}
