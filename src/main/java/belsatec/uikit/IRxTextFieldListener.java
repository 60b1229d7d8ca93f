package belsatec.uikit;

/**
 * Told when the value of an RxTextField changes.
 */
public interface IRxTextFieldListener
{
	public void valueChanged(RxTextField source);
}
