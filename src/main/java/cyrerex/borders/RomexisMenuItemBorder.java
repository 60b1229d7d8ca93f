package cyrerex.borders;

import javax.swing.plaf.metal.MetalBorders;

/**
 * Border of menu items: the Metal border, drawn in the look and feel's theme colours.
 */
public class RomexisMenuItemBorder extends MetalBorders.MenuItemBorder {
}
