package sytavio.module;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import belsatec.client.ClientSession;

import evronia.iclient.IDentalRecordServices;

import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;

import sytavio.ui.DentalRecord;

/** The record module as the client starts it through DRImagingModule: services registered and looked up. */
public class DRModuleTest {

	@Test
	public void clientRegistersTheRecordServicesAndTheRecordFindsImaging() throws Exception {
		ClientSession session = ClientSession.get();
		DentalRecord record = session.record();

		assertSame(record.getDentalRecordServices(), session.app.getServiceProvider(IDentalRecordServices.class));
		assertSame(session.app, record.getApp());
		assertNotNull(record.getImaginServices());
		assertSame(session.app.getServiceProvider(IImagingServices.class), record.getImaginServices());
		assertSame(session.app.getServiceProvider(IDRImagingServices.class), record.getDRImaginServices());
	}
}
