/*
 * A slider gadget: writes a number to its tag.
 */
package unnamed;

public class SliderWidget extends Gadget {

    public SliderWidget(String gadgetName) {
        super(gadgetName, new SketchLibrary.SketchInfo("Slider", null), false, true);
    }

    @Override
    public DataType getDefaultType() {
        return DataType.NUMBER_OUT;
    }
}
