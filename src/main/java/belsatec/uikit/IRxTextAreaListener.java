package belsatec.uikit;

/**
 * Told when the value of an RxTextArea changes.
 */
public interface IRxTextAreaListener
{
	public void valueChanged(RxTextArea source);
}
