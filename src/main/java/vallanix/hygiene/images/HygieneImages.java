/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package vallanix.hygiene.images;

public class HygieneImages  {
}
