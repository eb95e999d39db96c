/*
 * The tag window's side of the open project's tags: looks tags up by name, counts forceable and
 * remote access tags against their limits, adds tags undoably, makes the placeholder edit that
 * keeps an IO address taken when its tag changes type, checks that new tags fit into the data
 * memory left, and passes tag events from the dictionary on to the TagChangeListeners. Without an
 * open project there are no tags: lookups give null and counts 0.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.pac.util.TagChangeEvent;
import com.renlalio.apps.pac.util.TagChangeListener;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.undo.UndoEdit;
import com.renlalio.apps.undo.UndoManager;
import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagSystemId;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EventHub {

    private static final EventHub instance = new EventHub();

    public static EventHub getInstance() {
        return instance;
    }

    private final List<TagChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Looks the name up in the open project's tag dictionary, which ignores case.
     */
    public AdcTag findTag(String name) {
        AdcProject project = PacUtils.getProject();
        AdcAbstractTag tag = project == null ? null : project.getTagnameDictionary().getTag(name);
        return tag instanceof AdcTag ? (AdcTag) tag : null;
    }

    /**
     * The bytes of data the open project's tags take; 0 without a project.
     */
    public int getUsedDataSize() {
        AdcProject project = PacUtils.getProject();
        return project == null ? 0 : project.getTags().stream().mapToInt(AdcTag::getDataSize).sum();
    }

    public int getForceableCount() {
        return countTags(tag -> Boolean.TRUE.equals(tag.isForceable()));
    }

    public int getRemoteAccessCount() {
        return countTags(tag -> Boolean.TRUE.equals(tag.isRemoteAccess()));
    }

    private int countTags(Predicate<AdcTag> test) {
        AdcProject project = PacUtils.getProject();
        return project == null ? 0 : (int) project.getTags().stream().filter(test).count();
    }

    /**
     * Adds the tag to the open project's dictionary, and so to the project, as an undoable edit.
     */
    public void addTag(AdcTag tag) {
        TagNameDictionary dictionary = PacUtils.getProject().getTagnameDictionary();
        UndoManager.addActionEdit(() -> dictionary.addTag(tag), () -> dictionary.removeTag(tag));
    }

    /**
     * The edit that, when a tag leaves the IO address ioAddress by changing its type, puts a
     * placeholder tag of the old type and id on that address; undo takes the placeholder away.
     */
    public IoTagEdit createIoTagEdit(AdcTagSystemId sysId, int dataType, String ioAddress, String comment) {
        return new IoTagEdit(sysId, dataType, ioAddress, comment);
    }

    /**
     * Placeholder tag for an IO address; it is made once, so redo after undo puts back the same
     * tag. It goes into the project's tag list as well as into its dictionary, also when the
     * dictionary is rehashing the changed tag and so does not pass additions on to the project.
     */
    public static class IoTagEdit extends UndoEdit {
        private final AdcTag placeholder;
        private final AdcProject project = PacUtils.getProject();
        private final TagNameDictionary dictionary = project.getTagnameDictionary();

        IoTagEdit(AdcTagSystemId sysId, int dataType, String ioAddress, String comment) {
            placeholder = new AdcTag(ioAddress, dataType, sysId, TagTypes.createDefaultValue(dataType), comment);
            placeholder.basicSetIOAddress(ioAddress);
            placeholder.setIOPlaceholder(true);
        }

        @Override
        public void redo() {
            dictionary.addTag(placeholder);
            project.addTag(placeholder, null);
            super.redo();
        }

        @Override
        public void undo() {
            dictionary.removeTag(placeholder);
            project.removeTag(placeholder);
            super.undo();
        }
    }

    /**
     * Checks that count values of the type (strLength long for strings) fit into freeData bytes
     * once dataAdded bytes of the same batch are taken. When they do not, an error is shown on
     * parent (the main window when null) and false returned. Without a limit (freeData null)
     * everything fits.
     */
    public boolean verifyDatabaseSize(int dataType, int count, int strLength, Component parent, Integer freeData, Integer dataAdded) {
        if (freeData == null) {
            return true;
        }
        int size = TagTypes.createValue(dataType, 1, count, null, strLength).dataSize();
        int taken = dataAdded == null ? 0 : dataAdded;
        if (taken + size <= freeData) {
            return true;
        }
        ErrorDialogs.showError(parent != null ? parent : AppContext.getMainFrame(),
                "The tag needs " + size + " bytes of data memory, but only " + Math.max(0, freeData - taken) + " are free.",
                "Out of data memory");
        return false;
    }

    public void addListener(TagChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TagChangeListener listener) {
        listeners.remove(listener);
    }

    public void fireTagAdded(TagChangeEvent event) {
        fire(l -> l.tagAdded(event));
    }

    /**
     * A tag that has no position to report, such as a new tag announced by the dictionary.
     */
    public void fireTagAdded(AdcTag tag) {
        fireTagAdded(new TagChangeEvent(this, tag, -1));
    }

    /**
     * A tag put back at a given position, as when a module moves.
     */
    public void fireTagInserted(TagChangeEvent event) {
        fireTagAdded(event);
    }

    public void fireTagRemoved(TagChangeEvent event) {
        fire(l -> l.tagRemoved(event));
    }

    public void fireTagDeleted(AdcTag tag) {
        fireTagRemoved(new TagChangeEvent(this, tag, -1));
    }

    /**
     * One event a tag. The value setter and the changed fields are those of the update the
     * dictionary reports; the tags hold their new values already.
     */
    public void fireTagsUpdated(List<AdcTag> tags, BiConsumer<AdcAbstractTag, Object> newValuer, List<? extends Object> fieldsChanged) {
        for (AdcTag tag : tags) {
            TagChangeEvent event = new TagChangeEvent(this, tag, -1);
            fire(l -> l.tagChanged(event));
        }
    }

    /**
     * Tells the listeners that the tag set as a whole changed.
     */
    public void fireTagChangeEvent() {
        TagChangeEvent event = new TagChangeEvent(this, null, -1);
        fire(l -> l.tagChanged(event));
    }

    private void fire(Consumer<TagChangeListener> delivery) {
        listeners.forEach(delivery);
    }
}
