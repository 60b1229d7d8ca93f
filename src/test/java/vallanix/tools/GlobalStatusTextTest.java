/*
 * Checks that a GlobalStatusText bar becomes visible with a status and hides again once the status
 * is gone. This is tested both for text set through the static setStatus and removeStatus and for
 * diagnostic events from a dental unit. Components are made and driven on the event thread, and
 * the tests then poll for up to three seconds for the bar to hide.
 */
package vallanix.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import garrerex.DentalUnitEvent;
import valvirex.PlanMill40;

/** The status line that the main window holds: a status set by a module is shown until it is removed. */
public class GlobalStatusTextTest {

	/**
	 * Searches the whole component tree for a JLabel whose text contains the given text.
	 */
	private static boolean shows(Container c, String text) {
		for (Component child : c.getComponents())
			if (child instanceof JLabel && ((JLabel) child).getText().contains(text)
					|| child instanceof Container && shows((Container) child, text))
				return true;
		return false;
	}

	@Test
	public void showsAStatusUntilItIsRemoved() throws Exception {
		final GlobalStatusText[] bar = new GlobalStatusText[1];
		SwingUtilities.invokeAndWait(() -> {
			bar[0] = new GlobalStatusText();
			// setStatus is static, yet the bar made just before must show its text, although the
			// bar is not passed to it.
			GlobalStatusText.setStatus("Loading history", -1, true);
		});
		assertTrue(bar[0].isVisible() && shows(bar[0], "Loading history"));
		SwingUtilities.invokeAndWait(() -> GlobalStatusText.removeStatus("Loading history"));
		// Up to 30 waits of 100 ms; the loop ends as soon as the bar hides.
		for (int i = 0; i < 30 && bar[0].isVisible(); i++)
			Thread.sleep(100);
		assertFalse(bar[0].isVisible() || shows(bar[0], "Loading history"));
	}

	@Test
	public void anErrorAssertedTwiceGoesWithItsNegation() throws Exception {
		final GlobalStatusText[] bar = new GlobalStatusText[1];
		PlanMill40 unit = new PlanMill40("Mill 1");
		SwingUtilities.invokeAndWait(() -> {
			bar[0] = new GlobalStatusText();
			// The same condition 5 is asserted twice for the unit, and the single negation below
			// must still clear it, so repeated assertions are not counted.
			bar[0].eventReceived(new DentalUnitEvent(unit, DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED, 5, false));
			bar[0].eventReceived(new DentalUnitEvent(unit, DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED, 5, false));
		});
		assertTrue(bar[0].isVisible() && shows(bar[0], "Mill 1 Error"));
		SwingUtilities.invokeAndWait(() -> bar[0].eventReceived(
				new DentalUnitEvent(unit, DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED, 5, false)));
		for (int i = 0; i < 30 && bar[0].isVisible(); i++)
			Thread.sleep(100);
		assertFalse(bar[0].isVisible() || shows(bar[0], "Mill 1 Error"));
	}
}
