/*
 * Pairs a display description with a short language code. Its natural order is by description, and
 * the nested comparator orders by code; toString returns the description.
 */
package belsatec.types;

import java.util.Comparator;

public class ClientLanguage implements Comparable<ClientLanguage>
{
    private String description;
    private String abbreviation;

    public ClientLanguage(String description, String abbreviation)
    {
        this.description = description;
        this.abbreviation = abbreviation;
    }

    public String toString()
    {
        return getDescription();
    }

    public String getDescription()
    {
        return description;
    }

    public String getAbbreviation()
    {
        return abbreviation;
    }

    /**
     * A null argument fails the instanceof test and raises ClassCastException rather than
     * NullPointerException; otherwise the order is plain String order of descriptions, which is
     * case-sensitive.
     */
    public int compareTo(ClientLanguage language)
    {
        if ( ! (language instanceof ClientLanguage)) {
            throw new ClassCastException();
        }

        return description.compareTo(language.getDescription());
    }

    /**
     * Orders languages by their abbreviation strings; either argument being null triggers the same
     * ClassCastException.
     */
    static class AbbrevationComparator implements Comparator<ClientLanguage>    {

        public int compare(ClientLanguage lang1, ClientLanguage lang2) {
            if (!(lang1 instanceof ClientLanguage && lang2 instanceof ClientLanguage))
                throw new ClassCastException();

            return lang1.getAbbreviation().compareTo(lang2.getAbbreviation());
       }

    }

}
