/*
 * Loads two GlobalSetting entries into RxSettings and checks that getGN and getGS return the
 * stored value. When the key is absent or its string is null, they must return the caller's
 * default instead.
 */
package ralradex.types;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

import ralradex.typesg.GlobalSetting;

public class RxSettingsTest {

	@Test
	public void storedValuesOrCallersDefaults() {
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(90001);
		gs.setIntValue(7);
		gs.setStringValue("FI");
		GlobalSetting noString = new GlobalSetting();
		noString.setSKey(90002);
		// Key 90002 has a null string, so getGS must fall back to "US".
		noString.setStringValue(null);
		LinkedList<GlobalSetting> list = new LinkedList<GlobalSetting>();
		list.add(gs);
		list.add(noString);
		RxSettings.setGlobalSettings(list);

		assertEquals(7, RxSettings.getGN(90001, 3));
		assertEquals("FI", RxSettings.getGS(90001, "US"));
		assertEquals(3, RxSettings.getGN(90003, 3));
		assertEquals("US", RxSettings.getGS(90002, "US"));
	}
}
