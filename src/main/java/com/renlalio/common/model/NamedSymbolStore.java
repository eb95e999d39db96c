/*
 * Keeps the symbols that persist across compiles, sorted by name. The symbols are saved as
 * SymbolTokens holding their names: getSymbolTokens is a live view of the stored symbols, so adding
 * a token to it stores a symbol of that name and clearing it clears the symbols, which is how XML
 * reading fills it.
 */
package com.renlalio.common.model;

import com.renlalio.common.model.project.SymbolToken;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import unnamed.Symbol;

public interface NamedSymbolStore {

    public TreeSet<Symbol> getPersistSymbols();

    public void addSymbol(Symbol symbol);

    public void removeSymbol(Symbol symbol);

    /**
     * Clears the used flag of every stored symbol.
     */
    public void resetSymbolsUsed();

    /**
     * The stored symbols whose used flag is clear.
     */
    public HashSet<Symbol> getUnusedSymbols();

    /**
     * The stored symbols as tokens, in name order; changes to the view change the symbols.
     */
    public default Collection<SymbolToken> getSymbolTokens() {
        TreeSet<Symbol> symbols = getPersistSymbols();
        return new AbstractCollection<SymbolToken>() {
            @Override
            public Iterator<SymbolToken> iterator() {
                Iterator<Symbol> it = symbols.iterator();
                return new Iterator<SymbolToken>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public SymbolToken next() {
                        return new SymbolToken(it.next().getName());
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return symbols.size();
            }

            @Override
            public boolean add(SymbolToken token) {
                return symbols.add(new Symbol(token.getName()));
            }
        };
    }

    /**
     * Replaces the stored symbols by one symbol per token.
     */
    public default void setSymbolTokens(Collection<SymbolToken> tokens) {
        TreeSet<Symbol> symbols = getPersistSymbols();
        symbols.clear();
        tokens.forEach(t -> symbols.add(new Symbol(t.getName())));
    }
}
