/*
 * The layout of the main program's data, in which the layouts of the UDI programs it calls look up
 * the addresses that their own tables do not hold.
 */
package unnamed;

public interface ProgramLayout extends AddressResolver<AddressRequest> {
}
