package cyrerex.borders;

import javax.swing.plaf.metal.MetalBorders;

/**
 * Border of table header cells: the Metal border, drawn in the look and feel's theme colours.
 */
public class RomexisTableHeaderBorder extends MetalBorders.TableHeaderBorder {
}
