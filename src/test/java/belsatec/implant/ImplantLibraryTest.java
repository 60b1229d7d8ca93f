/*
 * Each test drives ImplantLibrary through a DatabaseController built on the shared client
 * session's proxies. After each change it reloads a fresh library, so the assertions read what the
 * server stored and not what an earlier instance still holds in memory. Implants are grouped under
 * a "manufacturer|product line" key. In these tests the entries with a nonzero external id (300,
 * 301) appear among the crowns, keyed by model, and the zero-id entries appear among the implants.
 */
package belsatec.implant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

import belsatec.client.ClientSession;
import belsatec.tools.DatabaseController;
import sellemex.types.CImplantLib;

/** The implant and crown library of the full client, kept on the server: add, reload by manufacturer, delete. */
public class ImplantLibraryTest {

	/**
	 * Builds an "Acme" entry in which only the product line, model and external id vary; every
	 * other value is the same for all entries.
	 */
	private static CImplantLib entry(String line, String model, int externalId) {
		CImplantLib lib = new CImplantLib(10, 1, 4.1, 3.5, Color.RED);
		lib.getImplantLib().setManufacturer("Acme");
		lib.getImplantLib().setProductLine(line);
		lib.getImplantLib().setModel(model);
		lib.getImplantLib().setDisplayDiam(4.1);
		lib.getImplantLib().setExternalID(externalId);
		return lib;
	}

	/**
	 * Builds a new library over a new controller and calls resetData, so the result holds only the
	 * rows the server has stored.
	 */
	private static ImplantLibrary reload() throws Exception {
		ClientSession s = ClientSession.get();
		ImplantLibrary library = new ImplantLibrary(new DatabaseController(null, s.app.getImagingProxy(), s.app.getBaseProxy()));
		library.resetData();
		return library;
	}

	@Test
	public void addsImplantsAndCrownsAndDeletesAProductLine() throws Exception {
		ImplantLibrary library = reload();
		library.addImplant(entry("Bone", "B-10", 0));
		library.addImplant(entry("Bone", "B-12", 0));
		library.addImplant(entry("Crowns", "Molar", 300));

		library = reload();
		// Only "Bone" is listed, because the Molar entry added under "Crowns" went to the crowns
		// and not to Acme's product lines.
		assertEquals("[Bone]", library.getImplantProdLinesByManufacturer().get("Acme").toString());
		assertEquals(2, library.getImplants().get("Acme|Bone").size());
		assertTrue(library.getCrowns().containsKey("Molar"));

		library.deleteImplants("Acme", "Bone");
		// The delete ran on the older instance, so the check is made on a freshly loaded one.
		assertFalse(reload().getImplants().containsKey("Acme|Bone"));
	}

	@Test
	public void deletingAProductLineByNameKeepsALineWhoseNameEndsAlike() throws Exception {
		ImplantLibrary library = reload();
		library.addImplant(entry("Zygo", "Z-40", 0));
		library.addImplant(entry("ShortZygo", "S-30", 0));

		// The manufacturer is null and only the line name is given; "ShortZygo" ends in "Zygo" and
		// must survive, so matching on the end of the name would fail this test.
		reload().deleteImplants(null, "Zygo");
		library = reload();
		assertFalse(library.getImplants().containsKey("Acme|Zygo"));
		assertTrue(library.getImplants().containsKey("Acme|ShortZygo"));
		// Removes the surviving line so it does not stay on the server for later runs.
		library.deleteImplants("Acme", "ShortZygo");
	}

	@Test
	public void aDeletedCrownLeavesTheCrownsOfTheReloadedLibrary() throws Exception {
		ImplantLibrary library = reload();
		library.addImplant(entry("Caps", "Premolar", 301));
		// Reloads in place, so the crown passed to deleteImplant is the one read back from the
		// server.
		library.resetData();
		library.deleteImplant(library.getCrowns().get("Premolar"));
		assertFalse(library.getCrowns().containsKey("Premolar"));
	}
}
