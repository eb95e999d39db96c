/*
 * One registration of a gadget's resource in ResourceManager: the gadget's name and the resource
 * key. Entries are ordered by gadget name, then key, so they can key the manager's sorted maps.
 */
package unnamed;

public abstract class ResourceEntry<K extends Enum<K>> implements Comparable<ResourceEntry<?>> {

    final String gadgetName;
    final K key;

    ResourceEntry(String gadgetName, K key) {
        this.gadgetName = gadgetName;
        this.key = key;
    }

    @Override
    public int compareTo(ResourceEntry<?> other) {
        int c = gadgetName.compareTo(other.gadgetName);
        if (c == 0) {
            c = key.getDeclaringClass().getName().compareTo(other.key.getDeclaringClass().getName());
        }
        return c != 0 ? c : Integer.compare(key.ordinal(), other.key.ordinal());
    }

    @Override
    public String toString() {
        return gadgetName + ":" + key;
    }

    public static class ImageEntry extends ResourceEntry<ImageResource> {
        public ImageEntry(String gadgetName, ImageResource key) {
            super(gadgetName, key);
        }
    }

    public static class SupportEntry extends ResourceEntry<SupportResource> {
        public SupportEntry(String gadgetName, SupportResource key) {
            super(gadgetName, key);
        }
    }
}
