/*
 * Supplies the Metal theme's three primary colours and third secondary colour from LAFConstants.
 * It adds getters for the pressed background and four gradient colours, and each gradient pair
 * runs between a fully transparent end and a partly opaque one.
 */
package cyrerex;

import java.awt.Color;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The look and feel's Metal theme: the dialog blue as the control colours, plus the pressed
 * background and the gradient colours that the delegates read.
 */
public class RomexisDefaultTheme extends DefaultMetalTheme {

	private static final ColorUIResource PRIMARY1 = new ColorUIResource(LAFConstants.BORDER_LINE_COLOR);
	private static final ColorUIResource PRIMARY2 = new ColorUIResource(LAFConstants.BACKGROUND);
	private static final ColorUIResource PRIMARY3 = new ColorUIResource(LAFConstants.TAB_BLUE);
	private static final ColorUIResource SECONDARY3 = new ColorUIResource(LAFConstants.DIALOG_TOP);

	@Override
	public String getName() {
		return "Romexis";
	}

	@Override
	protected ColorUIResource getPrimary1() {
		return PRIMARY1;
	}

	@Override
	protected ColorUIResource getPrimary2() {
		return PRIMARY2;
	}

	@Override
	protected ColorUIResource getPrimary3() {
		return PRIMARY3;
	}

	@Override
	protected ColorUIResource getSecondary3() {
		return SECONDARY3;
	}

	public ColorUIResource getPressedBackground() {
		return PRIMARY3;
	}

	/**
	 * Returns a new Color on each call: white at alpha 96, against the fully transparent white of
	 * the translucent variant.
	 */
	public Color getGradientReflection() {
		return new Color(255, 255, 255, 96);
	}

	public Color getGradientTranslucentReflection() {
		return new Color(255, 255, 255, 0);
	}

	public Color getGradientShadow() {
		return new Color(0, 0, 0, 0);
	}

	/**
	 * The shadow pair is the other way round: here the translucent shadow is the visible one,
	 * black at alpha 48.
	 */
	public Color getGradientTranslucentShadow() {
		return new Color(0, 0, 0, 48);
	}
}
