package fenririo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import org.junit.Test;

import garrerex.DentalUnit;
import garrerex.GARREREX;
import garrerex.Msg;
import garrerex.Unit;

import devicesim.TextUnitSim;

public class SovereignTest
{
	/** A manual-movement fault of the chair angle motor is shown as such. */
	@Test
	public void manualChairAngleMotorFaultIsNamed()
	{
		assertTrue(SovereignDiagnosticCodes.getDiagnosticText(5031).contains("Manual movement was stopped. Chair angle motor error."));
	}

	/** A Sovereign stand-in reached directly gives its name, chair and light limits and state. */
	@Test
	public void liveModelOfSovereignUnit() throws Exception
	{
		TextUnitSim unitSim = new TextUnitSim("sovereign", "Sov-T", 0);
		DentalUnit unit = (DentalUnit)GARREREX.createDentalUnit(
				GARREREX.getConnection(Unit.UnitTypes.PLANMECA_SOVEREIGN, "127.0.0.1", unitSim.getPort()));
		assertTrue(unit.isConnected());
		assertEquals("Sov-T", unit.getUnitName());
		assertEquals("1.4.2", unit.getFirmwareVersion());
		assertEquals(800, unit.getParameterInfo(21).getMax());
		// the unit's live values come in after its configuration
		for (int i = 0; i < 300 && unit.getParameter(21) < 300; i++)
			Thread.sleep(100);
		assertTrue(unit.getParameter(21) >= 300);
		assertTrue(unitSim.getReceived().contains("req.config.unit"));
		unit.closeConnection();
		unitSim.stop();
	}

	/** A "BIN n" payload is read whole and the text line after it still parses. */
	@Test
	public void binaryPayloadBetweenTextLines() throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Socket unitSide = server.accept();
		SovereignConnectionImpl conn = new SovereignConnectionImpl(client, false);
		OutputStream out = unitSide.getOutputStream();
		out.write("BIN 4\n".getBytes("US-ASCII"));
		out.write(new byte[] { (byte)0xC3, 0x0A, (byte)0xFF, 0x00 });
		out.write("rep.config.eof: true\n".getBytes("US-ASCII"));
		out.flush();
		LinkedList<Msg> msgs = new LinkedList<Msg>();
		for (int i = 0; i < 300 && msgs.size() < 2; i++)
		{
			Thread.sleep(50);
			msgs.addAll(conn.getMessages());
		}
		assertEquals(2, msgs.size());
		assertArrayEquals(new byte[] { (byte)0xC3, 0x0A, (byte)0xFF, 0x00 }, msgs.get(0).getBinaryData());
		assertEquals("rep.config.eof: true", msgs.get(1).getStringData());
		conn.closeConnection();
		unitSide.close();
		server.close();
	}

	/** The unit closing its side of the link is reported as a closed connection. */
	@Test
	public void unitClosingTheLinkIsReported() throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Socket unitSide = server.accept();
		SovereignConnectionImpl conn = new SovereignConnectionImpl(client, false);
		unitSide.close();
		LinkedList<Msg> msgs = new LinkedList<Msg>();
		for (int i = 0; i < 100 && !msgs.contains(Msg.MSG_CONN_CLOSED); i++)
		{
			Thread.sleep(50);
			msgs.addAll(conn.getMessages());
		}
		assertTrue(msgs.contains(Msg.MSG_CONN_CLOSED));
		conn.closeConnection();
		server.close();
	}
}
