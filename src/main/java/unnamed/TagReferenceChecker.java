/*
 * Decides whether renaming a tag needs the whole tag dictionary rebuilt. The dictionary ignores
 * case, so when the project holds another tag whose name differs only in case, re-keying the one
 * entry could drop or mix up the other, and the dictionary is loaded again from the project.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcTag;

public class TagReferenceChecker {

    public boolean requiresReload(AdcTag tag) {
        TagDictionary dictionary = tag.getDictionary();
        AdcProject project = dictionary == null ? null : dictionary.getProject();
        return project != null && project.hasDuplicate(tag);
    }
}
