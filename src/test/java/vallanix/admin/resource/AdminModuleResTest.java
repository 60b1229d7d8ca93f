package vallanix.admin.resource;

import static belsatec.client.ClientSession.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;

import javax.swing.JTabbedPane;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;

import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;
import solmetra.typesg.Clinic;
import solmetra.typesg.User;

public class AdminModuleResTest {

	@Test
	public void clinicsTabListsTheClinicsForAUserManager() throws Exception {
		RxStore store = new RxStore();
		RxServer.addFirstUser(store, "admin", "admin1", "Ann", "Admin");
		ResourceService service = new ResourceService(store);
		Clinic clinic = new Clinic();
		clinic.setClinicName("North");
		service.insertClinic(clinic);
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, service);
		User query = new User();
		query.setUsername("admin");
		CUser admin = proxy.getCUser(proxy.getUser(query));

		AdminModuleRes module = new AdminModuleRes(null, new RxApplicationAdapter(), proxy);
		module.createUI();
		module.setUser(admin);

		JTabbedPane tabs = find(module.getMainPanel(), JTabbedPane.class);
		int index = tabs.indexOfTab(ResResource.L_CLINIC);
		assertTrue(tabs.isEnabledAt(index));
		RxTable table = find((Container) tabs.getComponentAt(index), RxTable.class);
		assertEquals("North", table.getValueAt(0, 1));
	}
}
