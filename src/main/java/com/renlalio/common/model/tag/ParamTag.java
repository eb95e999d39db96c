/*
 * A parameter of a UDI definition: a tag with a scope (input, output, both, or local to the
 * definition), a visible flag for the instruction box, a required flag, and, for a structure
 * parameter, its member parameters and their parent link. It keeps the symbol names the
 * compiler gives it per offset.
 */
package com.renlalio.common.model.tag;

import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDS;
import com.renlalio.common.model.udi.StructureMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StructureRegistry;

public class ParamTag extends BasicTag implements StructureMember, SymbolNameContainer {

    public enum Scope {
        INPUT, OUTPUT, IN_OUT, LOCAL;

        // whether a value is handed in through this parameter
        public boolean acceptsInput() {
            return this == INPUT || this == IN_OUT;
        }
    }

    private Scope scope = Scope.INPUT;
    private boolean visible = true;
    private boolean required;
    private ParamTag parentTag;
    private List<ParamTag> structureMembers = new ArrayList<>();
    private transient Map<Integer, Set<String>> indexSymbols = new HashMap<>();

    public ParamTag() {
    }

    // a copy with no parent and no members; the members are linked by whoever copies them
    public ParamTag(ParamTag other) {
        super(other);
        scope = other.scope;
        visible = other.visible;
        required = other.required;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    // parameters that an instruction assigns a tag to; local ones belong to the definition
    public boolean isAssignable() {
        return scope != Scope.LOCAL;
    }

    @Override
    public ParamTag getParentTag() {
        return parentTag;
    }

    public void setParentTag(ParamTag parentTag) {
        this.parentTag = parentTag;
    }

    // the list itself, so members are added to it directly
    public List<ParamTag> getStructureMembers() {
        return structureMembers;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ParamTag> getStructureLeafTags() {
        return super.getStructureLeafTags();
    }

    @Override
    public List<AdcAbstractTag> getStructElementTags() {
        return new ArrayList<>(structureMembers);
    }

    @Override
    public String getStructName() {
        return getStructureTypeName();
    }

    // the user structure this parameter is declared with, or null
    public UDS getUDS() {
        Structure structure = isStructure() ? StructureRegistry.findStructure(getStructureTypeName()) : null;
        return structure instanceof UDS ? (UDS) structure : null;
    }

    // declared with s, directly or through one of its members
    public boolean isRecursive(Structure s) {
        return isStructure() && (getStructureTypeName().equalsIgnoreCase(s.getName())
            || structureMembers.stream().anyMatch(m -> m.isRecursive(s)));
    }

    @Override
    public Set<String> getSymbolNames(int offset) {
        return indexSymbols.getOrDefault(offset, new HashSet<>());
    }

    @Override
    public void addSymbolName(int offset, String symbolName) {
        indexSymbols.computeIfAbsent(offset, k -> new HashSet<>()).add(symbolName);
    }

    @Override
    public List<Integer> getSymbolOffsets(String symbolName) {
        return indexSymbols.entrySet().stream()
            .filter(e -> e.getValue().contains(symbolName))
            .map(Map.Entry::getKey)
            .sorted()
            .toList();
    }

    @Override
    public void removeSymbolNames(Collection<String> symbolNames) {
        indexSymbols.values().forEach(s -> s.removeAll(symbolNames));
        indexSymbols.values().removeIf(Set::isEmpty);
    }

    public void clearIndexSymbolsMap() {
        indexSymbols.clear();
    }

    @Override
    public Object clone() {
        ParamTag copy = (ParamTag) super.clone();
        copy.structureMembers = new ArrayList<>(structureMembers);
        copy.indexSymbols = new HashMap<>();
        return copy;
    }
}
