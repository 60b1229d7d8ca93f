package cyrerex.borders;

import javax.swing.plaf.metal.MetalBorders;

/**
 * Border of the menu bar: the Metal border, drawn in the look and feel's theme colours.
 */
public class RomexisMenuBarBorder extends MetalBorders.MenuBarBorder {
}
