/*
 * A switch gadget: turns its tag on and off.
 */
package unnamed;

public class SwitchWidget extends Gadget {

    public SwitchWidget(String gadgetName) {
        super(gadgetName, new SketchLibrary.SketchInfo("Switch", null), false, true);
    }

    @Override
    public DataType getDefaultType() {
        return DataType.BOOLEAN_IN;
    }
}
