/*
 * Callback fired when an instrument's expand button is clicked, carrying its code, slot position
 * and new expanded state.
 */
package beltalio.instruments;

public interface IExpandBtnListener {

    void expandBtnPressed(int code, int position, boolean expanded);
}
