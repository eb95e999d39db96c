/*
 * The images a gadget can use, each read from one of the gadget's properties. A user's own image
 * is copied to the exports and user image folders when it is registered; the gadget's icon, which
 * comes with its library, is not.
 */
package unnamed;

public enum ImageResource {
    IMAGE("image", true),
    BACKGROUND("backgroundImage", true),
    ICON("icon", false);

    private final String property;
    private final boolean copy;

    ImageResource(String property, boolean copy) {
        this.property = property;
        this.copy = copy;
    }

    /**
     * The path the gadget gives for this image, null when it has none.
     */
    public String getPath(Gadget gadget) {
        String path = gadget.getProperty(property);
        return path == null || path.isEmpty() ? null : path;
    }

    public boolean shouldCopy() {
        return copy;
    }
}
