package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.swing.JTabbedPane;

import org.junit.Test;

import belsatec.client.ClientSession;

import sytavio.res.ResDR;

/** Treatment planning and the medical history are licensed: the server refuses both, and the record leaves them out. */
public class LicensedRecordFeaturesTest {

	@Test(timeout = 120000)
	public void refusedLicencesKeepPlanningAndHistoryOut() throws Exception {
		ClientSession session = ClientSession.get();
		DentalRecord record = session.record();

		assertFalse(session.app.isModuleOrFeatureLicensed(14));
		assertFalse(record.m_PlanningEnabled);
		assertNull(record.getTreatmentPlanPanel2());
		assertFalse(record.m_HistoryMgrEnabled);
		for (JTabbedPane tabs : ClientSession.findAll(record.getMainPanel(), JTabbedPane.class)) {
			assertEquals(-1, tabs.indexOfTab(ResDR.TAB_PLANNING));
		}
	}
}
