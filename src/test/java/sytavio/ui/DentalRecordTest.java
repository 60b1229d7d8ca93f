package sytavio.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import evronia.iserver.IDentalRecordProxy;

import rxserver.DentalRecordService;
import rxserver.ProxyDispatcher;
import rxserver.RxServer;
import rxserver.RxStore;

import sytavio.menueditor.RootDesc;
import sytavio.menueditor.TabDesc;

/** Loading the clinical content: the record reads the server's obfuscated content back into its tree. */
public class DentalRecordTest {

	@Test
	public void loadMenusReadsTheServersContent() throws Exception {
		RxStore store = new RxStore();
		RxServer.addClinicalContent(store);
		IDentalRecordProxy proxy = ProxyDispatcher.create(IDentalRecordProxy.class, new DentalRecordService(store));

		RootDesc content = DentalRecord.loadMenus(proxy);

		assertEquals("Examination", ((TabDesc) content.getUIRoot().getChildAt(null, 0)).getTabName());
	}
}
