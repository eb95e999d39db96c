/*
 * A component that carries the force of a forced tag; a writing instruction takes it once.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;

public interface ForceTagHolder {

	boolean holdsForceTag(AdcAbstractTag forceTag);
}
