/*
 * An image gadget: shows its image while its tag is on.
 */
package unnamed;

public class ImageWidget extends Gadget {

    public ImageWidget(String gadgetName) {
        super(gadgetName, new SketchLibrary.SketchInfo("Image", null), false, true);
    }

    @Override
    public DataType getDefaultType() {
        return DataType.BOOLEAN_IN;
    }
}
