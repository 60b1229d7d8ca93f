package cyrerex.borders;

import javax.swing.plaf.metal.MetalBorders;

/**
 * Border of option dialogs in internal frames: the Metal border, drawn in the look and feel's theme colours.
 */
public class RomexisOptionDialogBorder extends MetalBorders.OptionDialogBorder {
}
