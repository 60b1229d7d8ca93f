/*
 * Starts a reconstruction simulator on a free port and captures an image with an artefact through
 * the NorreVia API. A latch waits for either done or error. TesArtefact is then pointed at the
 * same port and initialized. The test polls finished jobs until the captured image's ID appears
 * and checks that the returned data has the original length but different content.
 */
package norrevia;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import recopc.RecoPcSim;

/** The artefact removal test program against the reconstruction PC stand-in. */
public class TesArtefactTest
{
	@Test
	public void queuedFramesetIsCleanedOfArtefacts() throws Exception
	{
		RecoPcSim sim = new RecoPcSim(0, Files.createTempDirectory("recopc").toFile(), 1);
		try
		{
			// Both error and done count the latch down, so the await ends on either outcome. The
			// stored reason lets assertNull tell the two apart.
			final CountDownLatch done = new CountDownLatch(1);
			final String[] error = new String[1];
			NorreVia api = new NorreVia(new PmCBCTStatus()
			{
				public void statusChanged(StatusType type, int value) {}
				public void userActionNeededToProceed(int tag, String reason) {}
				public void error(int code, String reason) { error[0] = reason; done.countDown(); }
				public void done() { done.countDown(); }
				public void setImage(int w, int h, int d, short[] image, int volumeIndex) {}
				public void setScanImage(int index, int w, int h, byte[] image) {}
				public void setColorImage(int w, int h, int orientation, int[] image) {}
			});
			api.captureNewImageWithArtefact("localhost", sim.getPort(), false, 0.0);
			assertTrue(done.await(30, TimeUnit.SECONDS));
			assertNull(error[0]);

			// The static port field is set before TesArtefact is constructed and initialized.
			TesArtefact.port = sim.getPort();
			assertTrue(new TesArtefact().init());
			String[] finished = null;
			// Up to 100 polls, 50 ms apart, about 5 s.
			for (int i = 0; i < 100 && finished == null; i++)
			{
				Thread.sleep(50);
				finished = api.getFinishedJobs();
			}
			assertArrayEquals(new String[] { api.getImageID() }, finished);
			short[] result = api.getData(finished[0], false);
			assertEquals(api.getDataArray().length, result.length);
			// Same length but different values, so the data came back changed.
			assertFalse(Arrays.equals(api.getDataArray(), result));
		}
		finally
		{
			// Closes the simulator even when an assertion fails.
			sim.close();
		}
	}
}
