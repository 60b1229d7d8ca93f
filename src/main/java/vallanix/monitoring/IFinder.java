/*
 * Returns candidate values for a criterion; FindDialog passes its selected label.
 */
package vallanix.monitoring;

import java.util.Vector;

public interface IFinder {

    Vector<String> getSearchList(String criteria);

}
