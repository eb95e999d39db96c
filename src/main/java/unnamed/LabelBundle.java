/*
 * The label bundles under another name: the same lookups as ResourceLoader.
 */
package unnamed;

public class LabelBundle extends ResourceLoader {
}
