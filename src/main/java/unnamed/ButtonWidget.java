/*
 * A button gadget: sets its tag while pressed.
 */
package unnamed;

public class ButtonWidget extends Gadget {

    public ButtonWidget(String gadgetName) {
        super(gadgetName, new SketchLibrary.SketchInfo("Button", null), false, true);
    }

    @Override
    public DataType getDefaultType() {
        return DataType.BOOLEAN_IN;
    }
}
