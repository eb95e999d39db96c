/*
 * A part of a project that can be told apart by its identity, such as the project itself, a task or
 * a program source. IdentifiablePart is one named part that instructions may refer to by name, and
 * an IdentifiablePartSet lists several of them.
 */
package com.renlalio.common.model;

import java.util.List;

public interface ProjectIdentity {

    public interface IdentifiablePart {
        public String getName();
    }

    public interface IdentifiablePartSet {
        public List<IdentifiablePart> getIdentifiableParts();
    }
}
