package cyrerex.borders;

import javax.swing.plaf.metal.MetalBorders;

/**
 * Border of palette internal frames: the Metal border, drawn in the look and feel's theme colours.
 */
public class RomexisPaletteBorder extends MetalBorders.PaletteBorder {
}
