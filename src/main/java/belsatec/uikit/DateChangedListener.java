package belsatec.uikit;

import java.util.EventListener;

/**
 * Told when the date of a DatePicker or DateComboBox changes.
 */
public interface DateChangedListener extends EventListener
{
	public void dateChanged(DateChangedEvent event);
}
