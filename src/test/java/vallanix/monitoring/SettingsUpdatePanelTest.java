/*
 * Checks that sending a setting to a unit from the settings update panel changes the unit's icon
 * on the Swing event thread. The panel is filled and started on the event thread. A property
 * listener on the unit's label records which thread set its icon, and the test waits on a queue
 * for that answer.
 */
package vallanix.monitoring;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import solmetra.types.CUnitSett;
import solmetra.typesg.UnitSett;

/** Sending a setting to the selected units from the settings update panel. */
public class SettingsUpdatePanelTest {

	@Test(timeout = 30000)
	public void unitIconIsChangedOnTheEventThread() throws Exception {
		UpdatableUnit unit = new UpdatableUnit(1, "Chair 1", "1.0", 0, true); // of no unit type, so its transfer fails at once
		// A blocking queue carries the result from the listener's thread to the test thread.
		LinkedBlockingQueue<Boolean> iconSetOnEventThread = new LinkedBlockingQueue<Boolean>();
		JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			SettingsUpdatePanel panel = new SettingsUpdatePanel(frame, null);
			frame.add(panel);
			LinkedList<UpdatableUnit> units = new LinkedList<UpdatableUnit>();
			units.add(unit);
			panel.setUpdatableUnits(units);
			LinkedList<CUnitSett> settings = new LinkedList<CUnitSett>();
			settings.add(new CUnitSett(new UnitSett()));
			panel.setSettings(settings);
			// A setting and a device must both be selected, or onUpdate has nothing to send.
			panel.m_SelectedUpdateList.setSelectedValue(settings.getFirst(), false);
			panel.m_DeviceList.setSelectedIndex(0);
			((JLabel) panel.m_DeviceList.getModel().getElementAt(0)).addPropertyChangeListener("icon",
					e -> iconSetOnEventThread.add(SwingUtilities.isEventDispatchThread()));
			// The icon change may come later from another thread, so the result is read from the
			// queue after invokeAndWait, not here.
			panel.onUpdate();
		});
		// poll returns null after 10 seconds without an icon change, which fails the assertion.
		assertEquals(Boolean.TRUE, iconSetOnEventThread.poll(10, TimeUnit.SECONDS));
		frame.dispose();
	}
}
