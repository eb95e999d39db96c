/*
 * A text gadget: shows the value of its tags.
 */
package unnamed;

public class TextWidget extends Gadget {

    public TextWidget(String gadgetName) {
        super(gadgetName, new SketchLibrary.SketchInfo("Text", null), false, true);
    }

    @Override
    public DataType getDefaultType() {
        return DataType.ANY_IN;
    }
}
