/*
 * formatCommandLineAsList replaces the placeholders with values from the patient and the output
 * path. It splits the template on spaces but keeps quoted text as a single argument.
 */
package belsatec.types;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/** External program start with patient placeholders, as MainImageFrame builds its argument list. */
public class CommandLineTest {

	@Test
	public void placeholdersBecomeArguments() {
		Person person = new Person();
		person.setFirstName("Anna");
		person.setLastName("Smith Jones");
		person.setExternalID("P-17");
		person.setDateOfBirth(19800131);
		CPatient patient = new CPatient(person, null);

		// Traced: %P gives "P-17", "%L, %F" gives the one argument "Smith Jones, Anna" despite its
		// spaces, %U gives 19800131, %O gives the path, 100%% gives "100%", and %X adds nothing.
		LinkedList<String> args = CommandLine.formatCommandLineAsList(
				"viewer -id %P -n \"%L, %F\" -d %U %O 100%% %X", patient, "/tmp/out.dcm", null);

		assertEquals(Arrays.asList("viewer", "-id", "P-17", "-n", "Smith Jones, Anna", "-d", "19800131",
				"/tmp/out.dcm", "100%"), args);
	}
}
