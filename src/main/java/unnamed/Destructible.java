/*
 * A view that registers itself with shared services (event buses, monitors, connection state) and
 * must take those registrations back when it is closed for good.
 */
package unnamed;

public interface Destructible {

	/**
	 * Takes back every registration the view made; the view is not used afterwards.
	 */
	void destruct();
}
