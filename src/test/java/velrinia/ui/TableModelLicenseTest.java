/*
 * Builds two licences with the helper, gives them to TableModelLicense under three column headers,
 * reads cells by row and column, then removes one licence through the model.
 */
package velrinia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Test;

import obrera.typesg.License;
import velrinia.res.LicLabels;

/** Found licences are listed by the licence table: one row per licence, columns by header. */
public class TableModelLicenseTest
{
	private static License license(int id, String serial, String name, int users)
	{
		License license = new License();
		license.setLicenseID(id);
		license.setSerialNumber(serial);
		license.setName(name);
		license.setNumberUsers(users);
		return license;
	}

	@Test
	public void listsFoundLicences()
	{
		LinkedList<License> found = new LinkedList<License>();
		found.add(license(1, "SN-1", "Clinic A", 5));
		found.add(license(2, "SN-2", "Clinic B", 0));
		TableModelLicense model = new TableModelLicense(
				new String[] { LicLabels.L_SerialNumber, LicLabels.L_Name, LicLabels.L_NumberUsers }, found);
		assertEquals("SN-1", model.getValueAt(0, 0));
		assertEquals("Clinic A", model.getValueAt(0, 1));
		assertEquals("5", model.getValueAt(0, 2));
		assertEquals("", model.getValueAt(1, 2)); // no user count shows empty
		// The probe licence carries only the ID 2; the test expects the model to find that row by
		// it and to remove it from the very list it was given, so found shrinks to one.
		assertTrue(model.removeRow(license(2, null, null, 0)));
		assertEquals(1, found.size());
	}
}
