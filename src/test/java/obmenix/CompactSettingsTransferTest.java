package obmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import devicesim.CompactV2Sim;
import garrerex.DentalUnit;
import garrerex.DentalUnitSettings;
import garrerex.GARREREX;
import garrerex.Unit;

/**
 * Settings backup and send as the monitoring does it: the user settings backed up from a live
 * Compact unit are rebuilt from their bytes and sent back, as indexed sets 1, 2, 3, 5 and 6.
 */
public class CompactSettingsTransferTest
{
	@Test
	public void backedUpSettingsAreSentBackToTheUnit() throws Exception
	{
		CompactV2Sim sim = new CompactV2Sim("Compact-S", 0);
		ServerSocket announcePort = new ServerSocket(0);
		Socket announce = new Socket("127.0.0.1", announcePort.getLocalPort());
		DentalUnit unit = (DentalUnit)GARREREX.createDentalUnit(GARREREX.createUnitConnection(announce,
				"conn.establish source=CompactV2 host=127.0.0.1 port=" + sim.getPort() + " name=Compact-S"));
		assertTrue(unit.isConnected());
		assertEquals("7.02.0.000.R", unit.getFirmwareVersion());

		DentalUnitSettings backup = unit.getUserSettings();
		byte[] data = ((CompactUserSettings)backup).getSettings();
		// The settings are rebuilt only from the raw bytes and the backup's firmware version.
		DentalUnitSettings restored = GARREREX.createUserSettings(data, Unit.UnitTypes.PLANMECA_COMPACT_UNIT,
				backup.getFirmwareVersion(), null);
		// The rebuilt settings must give back exactly the bytes they were made from.
		assertTrue(Arrays.equals(data, ((CompactUserSettings)restored).getSettings()));
		assertTrue(unit.setUserSettings(restored));
		// Up to 300 × 100 ms = 30 s for the five sets to reach the simulator.
		for (int i = 0; i < 300 && sim.getIndexedSets().size() < 5; i++)
			Thread.sleep(100);
		// The list comparison checks order too: 1, 2, 3, 5, 6, with no set 4.
		assertEquals(Arrays.asList(1, 2, 3, 5, 6), sim.getIndexedSets());
		unit.closeConnection();
		sim.stop();
		announcePort.close();
	}

	/** Sent configuration settings verify although the unit keeps simulation bits of its own, and stay unchanged. */
	@Test
	public void configurationVerifiesWithTheUnitsSimulationBits() throws Exception
	{
		byte[] config = new byte[84];
		config[65] = 0x01;
		CompactConfigurationSettings settings = new CompactConfigurationSettings(config,
				Unit.UnitTypes.PLANMECA_COMPACT_UNIT, "7.02.0.000.R");
		SettingsTransferMonitor monitor = new SettingsTransferMonitor(null, settings, "Compact-S");
		byte[] unitMessage = new byte[255];
		unitMessage[3] = 0x02; // Compact
		unitMessage[4] = 0x01; // indexed set 1, the cup misc settings from offset 73
		// Byte 65 of the settings sits at 73 + 65 = 138 in the unit's message; the unit reports
		// 0x02 there, not the 0x01 sent.
		unitMessage[73 + 65] = 0x02;
		monitor.checkUnitMessage(unitMessage);
		assertEquals(SettingsTransferMonitor.TRANSFER_SUCCESS, monitor.getTransferStatus());
		assertEquals(0x01, settings.getSettings()[65]);
	}
}
