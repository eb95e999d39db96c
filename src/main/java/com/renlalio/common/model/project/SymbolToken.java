/*
 * The saved form of a persisted symbol: the symbol's name, written and read with the project.
 */
package com.renlalio.common.model.project;

import java.io.Serializable;

public class SymbolToken implements Serializable {

    private String name;

    public SymbolToken() {
    }

    public SymbolToken(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
