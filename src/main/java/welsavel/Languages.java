package welsavel;

/**
 * User interface languages of a Sovereign Classic unit. The names are the ones the unit sends in
 * "rep.config.unit: info=language language=NAME"; the ids are the values of general parameter 57.
 */
public enum Languages
{
	UNKNOWN(0, "unknown"),
	ENGLISH(1, "english"),
	GERMAN(2, "german"),
	FRENCH(3, "french"),
	SPANISH(4, "spanish"),
	ITALIAN(5, "italian"),
	FINNISH(6, "finnish"),
	SWEDISH(7, "swedish"),
	DANISH(8, "danish"),
	NORWEGIAN(9, "norwegian"),
	DUTCH(10, "dutch"),
	PORTUGUESE(11, "portuguese"),
	RUSSIAN(12, "russian"),
	POLISH(13, "polish"),
	JAPANESE(14, "japanese"),
	CHINESE(15, "chinese");

	private final int id;
	private final String name;

	private Languages(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * @return the id of the language with the given name, or null if the name is not known
	 */
	public static Integer getLanguageIdByName(String name)
	{
		for (Languages language : values())
		{
			// The match is exact and case-sensitive. A null name matches nothing, so the result is
			// null.
			if (language.name.equals(name))
				return language.id;
		}
		return null;
	}
}
