/*
 * The support files a gadget can use (scripts, style sheets...), each read from one of the
 * gadget's properties as a list of paths separated by ';'.
 */
package unnamed;

public enum SupportResource {
    SCRIPTS("scripts"),
    STYLES("styles");

    private final String property;

    SupportResource(String property) {
        this.property = property;
    }

    /**
     * The paths the gadget gives for this resource; an empty array when it has none.
     */
    public String[] getPaths(Gadget gadget) {
        String value = gadget.getProperty(property);
        return value == null || value.isBlank() ? new String[0] : value.split("\\s*;\\s*");
    }
}
