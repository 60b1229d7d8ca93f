/*
 * Checks FindByImagePanel's search by image comment. Two patients are stored, each with one image
 * whose comment attribute is control for Berg and caries 36 for Lund. ResourceService and
 * ImagingService share one RxStore, so the images are filed under patients the other service
 * stored. The panel gets proxies over both services; the search text goes into its first
 * RxTextField, and onFindPatients fills its first RxTable, whose column 1 the test reads as the
 * last name. caries matches part of Lund's comment, while implant matches no comment and empties
 * the table.
 */
package vallanix.patient;

import static belsatec.client.ClientSession.find;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import rxserver.ImagingService;
import rxserver.ProxyDispatcher;
import rxserver.ResourceService;
import rxserver.RxServer;
import rxserver.RxStore;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/** Find by image: the patients whose images carry the comment typed in. */
public class FindByImagePanelTest {

	@Test
	public void findsThePatientWhoseImageHasTheComment() throws Exception {
		RxStore store = new RxStore();
		// The admin exists only so that the panel can be given a user.
		RxServer.addFirstUser(store, "admin", "secret", "Ann", "Admin");
		ResourceService resources = new ResourceService(store);
		ImagingService imaging = new ImagingService(store);
		for (String name : new String[] { "Berg", "Lund" }) {
			Person person = new Person();
			person.setLastName(name);
			CPatient patient = resources.insertCPatient(new CPatient(person, new LinkedList<PersonAttrib>(), null));
			ImageAttrib comment = new ImageAttrib();
			comment.setAttribType(CImage.AT_IMAGE_COMMENTS);
			comment.setStringValue(name.equals("Lund") ? "caries 36" : "control");
			CImage cimage = new CImage(new ImageInfo(), null);
			LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
			attribs.add(comment);
			cimage.setAttributes(attribs);
			// The image data is a single byte; only the comment attribute plays a part in the
			// search.
			imaging.insertImage(patient, null, cimage, new byte[] { 1 }, 0, false);
		}
		IResourceProxy proxy = ProxyDispatcher.create(IResourceProxy.class, resources);
		User query = new User();
		query.setUsername("admin");
		CUser admin = proxy.getCUser(proxy.getUser(query));
		FindByImagePanel panel = new FindByImagePanel(new RxApplicationAdapter() {
			// An empty user list is all this adapter has to give.
			public LinkedList<CUser> getUserList(boolean fromServer) { return new LinkedList<CUser>(); }
		}, proxy, ProxyDispatcher.create(IImagingProxy.class, imaging), null);
		panel.setUser(admin);
		find(panel, RxTextField.class).setText("caries");
		panel.onFindPatients();

		RxTable table = find(panel, RxTable.class);
		assertEquals(1, table.getRowCount());
		assertEquals("Lund", table.getValueAt(0, 1));

		find(panel, RxTextField.class).setText("implant"); // no image has it
		panel.onFindPatients();
		assertEquals(0, table.getRowCount());
	}
}
