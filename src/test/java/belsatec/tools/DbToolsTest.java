/*
 * Calls updateSettingN twice for workstation 5 and key 4711 against an in-memory BaseService
 * behind a dispatched proxy. It then checks that the second value holds both in CLocalSettings and
 * in the stored rows.
 */
package belsatec.tools;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;
import rxserver.BaseService;
import rxserver.ProxyDispatcher;
import rxserver.RxStore;

/** Settings helpers against the application server's base service. */
public class DbToolsTest {

	@Test
	public void localSettingInsertedThenUpdated() throws Exception {
		IBaseProxy proxy = ProxyDispatcher.create(IBaseProxy.class, new BaseService(new RxStore()));
		DbTools.updateSettingN(proxy, 5, 4711, 1);
		DbTools.updateSettingN(proxy, 5, 4711, 2);

		assertEquals(2, CLocalSettings.getSetting(4711).getIntValue());
		LocalSetting query = new LocalSetting();
		query.setClientWsID(5);
		LinkedList<LocalSetting> rows = proxy.selectLocalSettings(query);
		// One row means the second call updated the first row instead of adding another.
		assertEquals(1, rows.size());
		assertEquals(2, rows.getFirst().getIntValue());
	}
}
