package belsatec.ui;

import java.awt.Color;

/**
 * Receives the colour chosen in a colour chooser.
 */
public interface IColorReceiver
{
	public void setColor(Color color);
}
