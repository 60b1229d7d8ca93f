package belsatec.implant;

import java.util.EventListener;

/**
 * Receives the changes of the implant model (see ModelChangeEvent for the ids).
 */
public interface ModelChangeListener extends EventListener
{
	public void modelChangePerformed(ModelChangeEvent event);
}
