package belsatec.ui;

/**
 * Receives the image parameters chosen in the image properties panels.
 */
public interface IImageParamListener
{
	public void orientationChanged(int orientation);
}
