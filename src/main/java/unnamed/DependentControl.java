/*
 * A control of an instruction editor that shows one value of the instruction, the value of the
 * variable it is registered under, and gives back the value edited in it.
 */
package unnamed;

public interface DependentControl {

    /** The value edited in the control. */
    Object getValue();

    /** Shows the value; null shows the control empty. */
    void setValue(Object value);
}
