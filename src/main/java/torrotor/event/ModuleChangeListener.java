/*
 * Callback interface receiving each ModuleChangeEvent through moduleChangePerformed.
 */
package torrotor.event;

import java.util.EventListener;

public interface ModuleChangeListener extends EventListener{

    public void moduleChangePerformed(ModuleChangeEvent en);
}
