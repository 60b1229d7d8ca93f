/*
 * The reader program is a shell script that writes its arguments to a file. The server is a
 * dynamic proxy that answers getManual and getSysFile and returns null for every other call.
 * launchHelp for DLG_EXPORT must start the reader with the app arguments joined to the mapped id,
 * followed by the path of the fetched document in the temp folder. The test needs a POSIX shell.
 */
package belsatec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.types.Manual;

/** Context help: the server's manual is fetched and its reader started at the document id of the dialog's help code. */
public class RxHelpTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsTheManualReaderAtTheHelpCodesPage() throws Exception
	{
		File out = new File(tmp.getRoot(), "reader-args.txt");
		File reader = tmp.newFile("reader.sh");
		// "$@" echoes every argument, so out ends up holding the reader's command line.
		Files.write(reader.toPath(), ("#!/bin/sh\necho \"$@\" > " + out.getPath() + "\n").getBytes());
		reader.setExecutable(true);
		// A name unique to each run keeps a document left in the temp folder by an earlier run
		// from matching.
		String docName = "manual-" + System.nanoTime() + ".pdf";
		final Manual manual = new Manual("en", docName);
		manual.setServerBasePath("tools/manuals/");
		manual.setAppPath(reader.getPath());
		manual.setAppArgs("--page=");
		Hashtable<Integer, String> ids = new Hashtable<Integer, String>();
		ids.put(RxHelp.DLG_EXPORT, "p12");
		manual.setIdMapping(ids);
		// getSysFile returns the bytes written as the fetched document.
		IBaseProxy server = (IBaseProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IBaseProxy.class },
				(p, m, a) -> m.getName().equals("getManual") ? manual : m.getName().equals("getSysFile") ? "%PDF".getBytes() : null);

		assertTrue(RxHelp.initialize(server, null));
		// Only DLG_EXPORT has a mapped id.
		assertFalse(RxHelp.isHelpCodeConfigured(RxHelp.DLG_PRINT_SETUP));
		RxHelp.launchHelp(RxHelp.DLG_EXPORT);
		// The reader runs apart from the test; this polls at most 100 × 100 ms = 10 s for output.
		for (int i = 0; i < 100 && out.length() == 0; i++)
			Thread.sleep(100);
		File doc = new File(FileTools.getTempDir() + docName);
		// "--page=" and "p12" join with no space, and the document path follows; trim drops echo's
		// newline.
		assertEquals("--page=p12 " + doc.getPath(), new String(Files.readAllBytes(out.toPath())).trim());
		doc.delete();
	}
}
