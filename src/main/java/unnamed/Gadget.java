/*
 * A gadget placed on a screen: its unique name, the library sketch it was made from, whether it is
 * the user's own or a library one that is exported, and its properties (image paths and the like).
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import unnamed.SketchLibrary.SketchInfo;

public class Gadget {

    private final String gadgetName;
    private final SketchInfo info;
    private final boolean userGadget;
    private final boolean exported;
    private final Map<String, String> properties = new HashMap<>();

    public Gadget(String gadgetName, SketchInfo info, boolean userGadget, boolean exported) {
        this.gadgetName = gadgetName;
        this.info = info;
        this.userGadget = userGadget;
        this.exported = exported;
    }

    public String getGadgetName() {
        return gadgetName;
    }

    public SketchInfo getInfo() {
        return info;
    }

    public boolean isUserGadget() {
        return userGadget;
    }

    public boolean isExported() {
        return exported;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /** The kind of tag that shows or hides the gadget. */
    public DataType getVisibleType() {
        return DataType.BOOLEAN_IN;
    }

    /** The kind of tag that allows touching the gadget. */
    public DataType getTouchType() {
        return DataType.BOOLEAN_IN;
    }

    /** The kind of tag that the gadget shows or writes. */
    public DataType getDefaultType() {
        return DataType.ANY_IN;
    }

    @Override
    public String toString() {
        return gadgetName + " (" + info.getName() + ")";
    }
}
