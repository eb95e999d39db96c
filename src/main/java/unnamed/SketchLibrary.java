/*
 * The library of gadget sketches: each sketch has a name and the class-path image that shows it.
 */
package unnamed;

public class SketchLibrary {

    public static class SketchInfo {

        private final String name;
        private final String imagePath;

        public SketchInfo(String name, String imagePath) {
            this.name = name;
            this.imagePath = imagePath;
        }

        public String getName() {
            return name;
        }

        public String getImagePath() {
            return imagePath;
        }
    }
}
