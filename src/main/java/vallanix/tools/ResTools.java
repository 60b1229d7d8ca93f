package vallanix.tools;

import java.awt.Component;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Static helpers for person lookup, duplicate checks, patient status attributes and provider
 * assignment. The constructor is private, so the class is never instantiated.
 */
public class ResTools {
	/**
	 * Constructor
	 * 
	 */
	private ResTools(){
	}
	
	/**
	 * Find a LinkedList of Person objects that has the ID
	 * specified. This is a utility method that is aware of if the local
	 * installation uses internalID (personID), other ID or external ID
	 * as own PID (Romexis ID).
	 * 
	 * @param resourceProxy IResourceProxy instance
	 * @param sid the Patient id as a String
	 * @return LinkedList of Person objects that has the specified
	 * ID, or null if the lookup returned nothing or failed. Deleted
	 * Persons are left out unless all found Persons are deleted.
	 */
	public static LinkedList<Person> findPersonByID(IResourceProxy resourceProxy, String sid){
		Person person = new Person();
		
		// Find out what kind of ID we use for Patients
		int pidUsage = RxSettings.getGN(52, 0);
		
		// If we use the internalID we parse the sId param to an int 
		if(pidUsage == 2){
			// A sid that does not parse is logged and the query then runs with person ID 0 instead
			// of failing.
			int id = 0;
			try{
				id = Integer.parseInt(sid.trim());
			}catch(NumberFormatException e){
				RxLogWriter.writeLogMsg("ResTools: findPersonByID: invalid input parameter: sid = "+sid);
			}
			person.setPersonID(id);
			
		// else if we use Other PID of Person
		}else if(pidUsage == 1){
			person.setOtherID(sid);
			
		// else we assume that PID is the external ID
		}else{
			person.setExternalID(sid);
		}
		
		// find the Person
		LinkedList<Person> personList = null;
		// Any exception from the lookup is logged and swallowed, so callers get null or the
		// unfiltered list and never an exception.
		try{
			personList = resourceProxy.selectPerson(person);
			
			// We have found matching Persons that are not "Deleted"
			LinkedList<Person> notDeletedPersonList = new LinkedList<>();
			if (personList != null) {
				for (Person p: personList) {
					if (!isPatientDeleted(resourceProxy, p.getPersonID()))
						notDeletedPersonList.add(p);
				}
			}
			// If every match is deleted, or the filter removed nothing, the unfiltered list is
			// returned. Deleted persons only disappear when at least one live match exists.
			if (notDeletedPersonList.size() > 0)
				personList = notDeletedPersonList;	// use filtered personList
				
			
		}catch(Exception ex){
			RxLogWriter.writeLogMsg("ResTools: findPersonByID: selectPerson: ",ex);
		}
		
		return personList;
	}
	
	/**
	 * Finds Persons by external or other ID.
	 * 
	 * @param externalID External ID
	 * @param otherID Other ID
	 * @return LinkedList of matching Person objects that are not deleted, or null if no Person is found
	 * @throws Exception 
	 */
	public static LinkedList<Person> findPersonByExtID(IResourceProxy resourceProxy, String externalID, String otherID) throws Exception{
		LinkedList<Person> personList = null;

		Person qperson = new Person();
		// When both IDs are given, both fields are set on the same query person.
		boolean pidAvailable = false;
		
		// set the query Person PID fields
		if(externalID != null && externalID.length() > 0){
			qperson.setExternalID(externalID);
			pidAvailable = true;
		}
		if(otherID != null && otherID.length() > 0){
			qperson.setOtherID(otherID);
			pidAvailable = true;
		}
		
		// no PID fields set, return null
		if(!pidAvailable){
			return null;
		}
		
		personList = resourceProxy.selectPerson(qperson);
		if(personList != null && personList.isEmpty())
			personList = null;
			
		
		// We have found matching Persons that are not "Deleted"
		LinkedList<Person> notDeletedPersonList = new LinkedList<>();
		if (personList != null) {
			for (Person p: personList) {
				if (!isPatientDeleted(resourceProxy, p.getPersonID()))
					notDeletedPersonList.add(p);
			}
		}
		// Unlike findPersonByID, an all-deleted result gives null here rather than the deleted
		// persons.
		return (!notDeletedPersonList.isEmpty()) ? notDeletedPersonList : null;
	}
	
	/**
	 * Finds a LinkedList of Person objects with firstName, (secondName), (thirdName), lastName,
	 * and dateofBirth equal the specified Person objects values.
	 * 
	 * @param person Person object with parameters to match
	 * @return LinkedList of matching Person objects that are not deleted, or null if none is found
	 * @throws Exception 
	 */
	public static LinkedList<Person> findPersonByNameAndBirthDate(IResourceProxy resourceProxy, Person person) throws Exception{
		LinkedList<Person> personList = null;
		
		// A date of birth of 0 counts as unknown, and then no name search is made.
		if(person.getFirstName() != null && person.getLastName() != null
				&& person.getDateOfBirth() != 0){
			Person qperson = new Person();
				
			qperson.setFirstName(person.getFirstName());
			// Second and third names are only copied when present, so a null one places no
			// condition on the query.
			if(person.getSecondName() != null)
				qperson.setSecondName(person.getSecondName());
			if(person.getThirdName() != null)
				qperson.setThirdName(person.getThirdName());
			qperson.setLastName(person.getLastName());
			qperson.setDateOfBirth(person.getDateOfBirth());
			
			personList = resourceProxy.selectPerson(qperson);
			
			if(personList != null && personList.size() == 0)
				personList = null;
			
			// We have found matching Persons that are not "Deleted"
			LinkedList<Person> notDeletedPersonList = new LinkedList<>();
			if (personList != null) {
				for (Person p: personList) {
					if (!isPatientDeleted(resourceProxy, p.getPersonID()))
						notDeletedPersonList.add(p);
				}
			}
			return (!notDeletedPersonList.isEmpty()) ? notDeletedPersonList : null;
		}
		return null;
	}
	
	
	/**
	 * Checks if a Person exists in the database by external or other ID and if not
	 * by first name, last name and date of birth. This method will ask the user with a dialog
	 * if the Person exists by First, Second, Third name, Last name, and Date of Birth.
	 * 
	 * @param parentComponent The parent component for any UI elements
	 * @param resourceProxy A IResourceProxy instance
	 * @param person The Person to check for
	 * 
	 * @return true if the person exists, false otherwise
	 */
	public static boolean personExists(Component parentComponent, IResourceProxy resourceProxy, Person person){
		// Shows the "person exists" warning dialog.
		return personExists(parentComponent, resourceProxy, person, true);
	}
	
	/**
	 * Checks if a Person exists in the database by external or other ID and if not
	 * by first name, last name and date of birth. This method will usually ask the user with a dialog
	 * if the Person exists by First, Second, Third name, Last name, and Date of Birth.
	 * 
	 * @param parentComponent The parent component for any UI elements
	 * @param resourceProxy A IResourceProxy instance
	 * @param person The Person to check for
	 * @param showIdFound Set this to false if dialog with ID of found Person should NOT be displayed. Otherwise set to true 
	 * 
	 * @return true if the person exists, false otherwise
	 */
	public static boolean personExists(Component parentComponent, IResourceProxy resourceProxy, Person person, boolean showIdFound){
		try {
			LinkedList<Person> extIdList = ResTools.findPersonByExtID(resourceProxy, person.getExternalID(), person.getOtherID());
			
			// Person(s) was found with external ID or other ID (inform user)
			if(extIdList != null) {
				// Check if all persons are deleted (if one isn't, continue)
				boolean containsExisting = false;
				for (Person per : extIdList) {
					int id = per.getPersonID();
					if (!ResTools.isPatientDeleted(resourceProxy, id)) {
						containsExisting = true;
						break;
					}
				}
				if (!containsExisting)
					return false;
				
				String strTitle = ResResource.T_PERSON_EXISTS;
				if (showIdFound)
					JOptionPane.showMessageDialog(parentComponent, ResResource.E_PERSON_EXISTS, strTitle, JOptionPane.WARNING_MESSAGE);
				
				return true;
			// No Person was yet found using externalID or otherID
			} else {
				// Try by personal information (name, dob)
				LinkedList list = findPersonByNameAndBirthDate(resourceProxy, person);
				if(list == null)
					return false;
				
				// Person(s) was found (confirm with user)
				// Show the first one found
				Person p = (Person)list.get(0);
				String strID = p.getExternalID();
				// Falls back to the internal person ID when the match has no external ID.
				if (strID == null || strID.length() == 0)
					strID = Integer.toString(p.getPersonID());
				
				String strTitle = ResResource.T_PERSON_EXISTS;
				String strMsg = ResResource.QMSG_PERSON_EXISTS_1 + "\n" + ResResource.QMSG_PERSON_EXISTS_2 +
					strID + "\n" + ResResource.QMSG_PERSON_EXISTS_3 + "\n";
				
				int opt = JOptionPane.showConfirmDialog(parentComponent, strMsg, strTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Answering Yes means the user wants to proceed anyway, so false is returned. No
				// or closing the dialog counts as "exists".
				if(opt != JOptionPane.YES_OPTION)
					return true;
				else
					return false;
			}
		} catch(Exception ex) {
			// A database error is reported to the user and counts as "exists", so a caller
			// creating a person stops.
			String strCaption = RxText.T_ERR_DB;
			JOptionPane.showMessageDialog(parentComponent, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
			return true;
		}	
	}
	
	/**
	 * Checks if a Patient is set as Inactivated or not in Resource db.
	 * 
	 * @param resourceProxy the IResourceProxy instance
	 * @param personID the external (RX) PersonID of patient
	 * 
	 * @return true if Patient is set as inactivated, false otherwise
	 */
	public static boolean isPatientInactivated(IResourceProxy resourceProxy, int personID){
		try{
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(personID);
			pa.setAttribType(1);
			pa.setStatus(5);
			
			LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib(pa);
			
			if(attribs == null ||attribs.size() == 0)
				return false;
			else
				return true;
			
		}catch(Exception e){
			// A lookup failure is treated as "not inactivated".
			return false;
		}
	}
	
	/**
	 * Checks if a Patient is set as deleted or not in Resource db.
	 * 
	 * @param resourceProxy the IResourceProxy instance
	 * @param personID the external (RX) PersonID of patient
	 * 
	 * @return true if Patient is set as deleted, false otherwise
	 */
	public static boolean isPatientDeleted(IResourceProxy resourceProxy, int personID){
		try{
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(personID);
			pa.setAttribType(1);
			pa.setStatus(3);
			
			LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib(pa);
			
			if(attribs == null ||attribs.size() == 0)
				return false;
			else
				return true;
			
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Performs a full name and date of birth 
	 * exact match between the two supplied Person objects date field values.
	 * 
	 * @param person1
	 * @param person2
	 * 
	 * @return true if the values of the fields match
	 */
	public static boolean matchesByNameAndBirthDate(Person person1, Person person2){
		String lastName1 = person1.getLastName();
		String firstName1 = person1.getFirstName();
		String lastName2 = person2.getLastName();
		String firstName2 = person2.getFirstName();
		
		// Handle null vs. empty string values for names,
		// we will treat these values as if they are equal
		if(lastName1 == null)
			lastName1 = "";
		if(firstName1 == null)
			firstName1 = "";
		if(lastName2 == null)
			lastName2 = "";
		if(firstName2 == null)
			firstName2 = "";
		
		if(!(lastName1.equals(lastName2)))
			return false;
		
		if(!(firstName1.equals(firstName2)))
			return false;
		
		if(person1.getDateOfBirth() != person2.getDateOfBirth())
			return false;
		
		return true;
	}
	
	/**
	 * Returns the number of matching fields between the two supplied Person objects.
	 * <br>1. Matching field: last name
	 * <br>2. Matching field: first name
	 * <br>3. Matching field: date of birth
	 * 
	 * @param person1
	 * @param person2
	 * 
	 * @return int Number of matching fields (0-3)
	 */
	public static int numMatchingFields(Person person1, Person person2){
		String lastName1 = person1.getLastName();
		String firstName1 = person1.getFirstName();
		String lastName2 = person2.getLastName();
		String firstName2 = person2.getFirstName();
		
		int numMatches = 0;
		
		// Handle null vs. empty string values for names,
		// we will treat these values as if they are equal
		if(lastName1 == null)
			lastName1 = "";
		if(firstName1 == null)
			firstName1 = "";
		if(lastName2 == null)
			lastName2 = "";
		if(firstName2 == null)
			firstName2 = "";
		
		if(lastName1.equals(lastName2))
			numMatches++;
		
		if(firstName1.equals(firstName2))
			numMatches++;
		
		// A date of birth only counts when it is positive, so two unknown (0) dates do not add a
		// match. matchesByNameAndBirthDate has no such guard.
		if(person1.getDateOfBirth() == person2.getDateOfBirth() && person1.getDateOfBirth() > 0)
			numMatches++;
		
		return numMatches;
	}

	/**
	 * Finds which Person in the LinkedList that has most matching fields to
	 * the three matching criteria (last name, first name and date of birth) 
	 * we have the closest match.
	 * 
	 * <br>1. Matching field: last name
	 * <br>2. Matching field: first name
	 * <br>3. Matching field: date of birth
	 * 
	 * @param person Person to find a match for
	 * @param personList the list of Person objects to match against
	 * @return Person object with closest match, null is returned when
	 * there is no good match.
	 */
	public static Person findBestMatch(Person person, LinkedList<Person> personList){
		int numBestMatch = 0;
		Person matchingPerson = null;
		
		Iterator<Person> iter = personList.iterator();
		while(iter.hasNext()){
			Person p = iter.next();
			int numMatch = numMatchingFields(person, p);
			// At least two of the three fields must match. On a tie the earliest person in the
			// list wins because the comparison is strict.
			if(numMatch > 1 && numMatch > numBestMatch){
				numBestMatch = numMatch;
				matchingPerson = p;
			}
		}
		return matchingPerson;
	}
	
	/**
	 * Both the primary and the secondary check run for each user against each patient, so the cost
	 * is patients times users. If several users are primary, the last one in the list becomes the
	 * provider.
	 */
	public static void setProvidersToPatients(AbstractList<CPatient> cpatientList, AbstractList<CUser> cuserList){
		if(cuserList != null && !cuserList.isEmpty()){
			int patientID;
			for(CPatient cpatient : cpatientList){
				patientID = cpatient.getPersonID();
				for(CUser cuser : cuserList){
					if(cuser.isAssignedTo(patientID, true)){
						cpatient.setProvider(cuser.getCPerson());
					}else if(cuser.isAssignedTo(patientID, false)){
						cpatient.addSecondaryProvider(cuser.getCPerson());
					}
				}
			}
		}

	}
	

	/**
	 * Removes every patient that lacks free access (attribute 32 null or 0) and is not assigned to
	 * cuser. primaryOnly is false, so secondary assignment also keeps a patient. Each removal
	 * restarts the scan to avoid changing the list while iterating it, which makes the loop
	 * quadratic.
	 */
	public static void removeNotOwned(CUser cuser, AbstractList<CPatient> cpatientList){
		boolean done = false;
		boolean primaryOnly = false;
		while(!done){
			CPatient notOwnedPatient = null;
			for(CPatient cpatient : cpatientList){
				Integer freeAccess = cpatient.getAttribInteger(CPerson.AT_PATIENT_FREE_ACCESS);
				if((freeAccess == null || freeAccess.intValue() == 0) && !cuser.isAssignedTo(cpatient.getPersonID(), primaryOnly)){
					notOwnedPatient = cpatient;
					break;
				}
			}
			if(notOwnedPatient != null){
				cpatientList.remove(notOwnedPatient);
			}else{
				done = true;
			}
		}
	}
	
	
	/**
	 * Change Attributes status of Patient to 'active'
	 * 
	 * @param resourceProxy resourceProxy instance
	 * @param patientPersonID Patient's personID
	 * @param userPersonID User's personID
	 * @return true if status changed, else false
	 */
	public static boolean reactivatePatient(IResourceProxy resourceProxy, int patientPersonID, int userPersonID){
		try{
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(patientPersonID);
			pa.setAttribType(1);
			pa.setStatus(5);
			
			LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib(pa);
			
			if(attribs == null || attribs.size() == 0)
				return false;
			
			// Only the first matching attribute is updated.
			PersonAttrib attrib = attribs.getFirst();
			if(attrib == null){
				return false;
			}
			else {
				// The new attribute starts as a copy of the old one, with status set to 1 and
				// value set to 1. The old one is passed as the row to replace, and updatedBy is
				// stamped on that old instance.
				PersonAttrib newattrib = new PersonAttrib(attrib);
				newattrib.setAttribType(1);
				newattrib.setStatus(1);
				newattrib.setIntValue(1);
				attrib.setUpdatedBy(userPersonID);
				resourceProxy.updatePersonAttrib(attrib, newattrib);
				return true;
			}
		}
		catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Change Attribues status of Patient to 'not deleted'
	 * 
	 * @param resourceProxy resourceProxy instance
	 * @param patientPersonID Patient's personID
	 * @param userPersonID User's personID
	 * @return true if status changed, else false
	 */
	public static boolean undeletePatient(IResourceProxy resourceProxy, int patientPersonID, int userPersonID){
		try{
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(patientPersonID);
			pa.setAttribType(1);
			pa.setStatus(3);
			
			LinkedList<PersonAttrib> attribs = resourceProxy.selectPersonAttrib(pa);
			
			if(attribs == null || attribs.size() == 0)
				return false;
			
			PersonAttrib attrib = attribs.getFirst();
			if(attrib == null){
				return false;
			}
			else {
				// Same update as in reactivatePatient, but it starts from the status 3 attribute.
				PersonAttrib newattrib = new PersonAttrib(attrib);
				newattrib.setAttribType(1);
				newattrib.setStatus(1);
				newattrib.setIntValue(1);
				attrib.setUpdatedBy(userPersonID);
				resourceProxy.updatePersonAttrib(attrib, newattrib);
				return true;
			}
		}
		catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Expects a 12-digit century form, with or without dashes. Dashes are removed and the first
	 * two digits are skipped, leaving 10 digits: 9 data digits and a check digit. Every other data
	 * digit, starting with the first, is doubled and its digits are summed. For 811218-987 the sum
	 * is 7+1+2+2+1+8+9+7+7 = 44, so the check digit is 10-4 = 6; when the sum mod 10 is 0, the
	 * check digit is 0.
	 */
	public static boolean checkSwedishSocSecNum(String origPin){
		if(origPin == null || origPin.length() < 12)
			return false;
		
		boolean valid = false;
		
		try{
			String pin = origPin.replace("-", "");
			// Input that is too short after dash removal throws here, and the catch then returns
			// false.
			pin = pin.substring(2, 12);
			String crcSource = pin.substring(0, 9);
			int inputControlNo = strToInt(pin.substring(9, 10));
			if(inputControlNo < 0)
				return false;
			
			int crc = 0;
			boolean even = true;
			for(int i=0; i < crcSource.length(); i++){
				String sval = crcSource.substring(i, i+1);
				int nval = strToInt(sval);
				if(nval < 0)
					return false;
				
				if(even){
					nval *= 2;
					crc += addNumbersTogether(nval);
				}else
					crc += nval;
				
				even = !even;
			}
			int mod = crc % 10;
			
			int correctControlNo = 0;
			if(mod != 0){
				correctControlNo = 10 - mod;
			}
			
			if(correctControlNo == inputControlNo)
				valid = true;
			else
				valid = false;
		}catch(Exception e){
			RxLogWriter.writeLogMsg("ResTools: checkSwedishSocSecNum: ",e);
		}
		
		return valid;
	}
	/**
	 * Returns -1 on a non-numeric string, which callers treat as invalid because real digits are 0
	 * to 9.
	 */
	private static int strToInt(String str){
		int res = -1;
		try{
			res = Integer.parseInt(str);
		}catch(NumberFormatException e){};
		return res;
	}
	/**
	 * Sums the decimal digits of a doubled digit, 0 to 18. For example, 14 gives 1+4 = 5.
	 */
	private static int addNumbersTogether(int value){
		int firstNo = value / 10;
		int secondNo = value % 10;
		return firstNo + secondNo;
	}
}
