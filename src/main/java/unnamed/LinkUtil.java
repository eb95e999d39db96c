/*
 * Helpers for project links.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProjectLink;

public class LinkUtil
{
    /**
     * The key that tables of per-link data use: the link's address, or null when there is no link
     * or it has no address.
     */
    public static String toKey(AdcProjectLink link)
    {
        return link != null ? link.getAddress() : null;
    }
}
