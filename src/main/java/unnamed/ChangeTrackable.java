/*
 * A field that remembers the value it was given with setNewValue and tells whether the user has
 * changed it since.
 */
package unnamed;

public interface ChangeTrackable {

	boolean isValueChanged();
}
