/*
 * Something that keeps the symbol names the compiler assigns to it, per offset: an instruction
 * (offset -1 is the instruction itself, other offsets are its parameters) or a UDI parameter tag.
 */
package com.renlalio.common.model;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface SymbolNameContainer {

    /**
     * The names recorded at the offset; an empty set when there are none.
     */
    public Set<String> getSymbolNames(int offset);

    public void addSymbolName(int offset, String symbolName);

    /**
     * The offsets at which the name is recorded, in offset order; empty when it is nowhere.
     */
    public List<Integer> getSymbolOffsets(String symbolName);

    /**
     * Takes the names away from every offset.
     */
    public void removeSymbolNames(Collection<String> symbolNames);
}
