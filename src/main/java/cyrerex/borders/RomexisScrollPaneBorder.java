package cyrerex.borders;

import javax.swing.plaf.metal.MetalBorders;

/**
 * Border of scroll panes: the Metal border, drawn in the look and feel's theme colours.
 */
public class RomexisScrollPaneBorder extends MetalBorders.ScrollPaneBorder {
}
