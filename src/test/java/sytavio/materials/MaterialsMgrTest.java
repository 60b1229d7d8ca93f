package sytavio.materials;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;
import rxserver.DentalRecordService;
import rxserver.ProxyDispatcher;
import rxserver.RxStore;
import sytavio.enums.MaterialGroupType;

/** Picking a material: the catalogue is read from the server once and offered by group. */
public class MaterialsMgrTest {

	@Test
	public void materialsAreOfferedByTheirGroup() throws Exception {
		IDentalRecordProxy proxy = ProxyDispatcher.create(IDentalRecordProxy.class, new DentalRecordService(new RxStore()));
		Material filling = new Material();
		filling.setMaterialType(MaterialGroupType.FILLING.intValue());
		filling.setBrand("Brand A");
		Material cement = new Material();
		cement.setMaterialType(MaterialGroupType.CEMENT.intValue());
		proxy.insertMaterial(filling);
		proxy.insertMaterial(cement);

		MaterialsMgr.connectViaProxy(proxy);
		LinkedList found = MaterialsMgr.getMaterialsInGroup(MaterialGroupType.FILLING);

		assertEquals(1, found.size());
		AMaterial m = (AMaterial) found.getFirst();
		assertEquals(MaterialGroupType.FILLING, m.getGroupID());
		assertEquals("Brand A", m.getBrand());
	}
}
