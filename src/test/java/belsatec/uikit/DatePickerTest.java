package belsatec.uikit;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import belsatec.client.ClientSession;

/** Picking a day in the date picker's grid. */
public class DatePickerTest
{
	/** A day clicked in the grid is told to the listeners with the date picked before it as the previous date. */
	@Test
	public void clickedDayKeepsThePreviousDate() throws Exception
	{
		Calendar[] dates = new Calendar[2];
		SwingUtilities.invokeAndWait(() -> {
			DatePicker picker = new DatePicker(Locale.US, new GregorianCalendar(2030, Calendar.MARCH, 10), true);
			picker.addDateChangedListener(e -> {
				dates[0] = (Calendar) e.getDate().clone();
				dates[1] = e.getPreviousDate();
			});
			for (JLabel day : ClientSession.findAll(picker, JLabel.class))
				if ("20".equals(day.getText()))
					day.dispatchEvent(new MouseEvent(day, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		});
		assertEquals(20, dates[0].get(Calendar.DAY_OF_MONTH));
		assertEquals(10, dates[1].get(Calendar.DAY_OF_MONTH));
	}
}
