package belsatec.implant;

import java.util.EventListener;

/**
 * Receives the switching on and off of an implant editing mode (see ActionStateChangeEvent).
 */
public interface ActionStateChangeListener extends EventListener
{
	public void actionModeChangePerformed(ActionStateChangeEvent event);
}
