/*
 * The change of a UDI definition's security key, found by the definition's name among the
 * project's UDIs when it is done or undone.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;
import com.renlalio.common.model.udi.UDISecurityKey;

import java.util.Objects;

public class SecurityKeyEdit extends UndoEditBase {

    private final String udiName;
    private final UDISecurityKey oldKey;
    private final UDISecurityKey newKey;

    public SecurityKeyEdit(String udiName, UDISecurityKey oldKey, UDISecurityKey newKey) {
        this.udiName = udiName;
        this.oldKey = oldKey;
        this.newKey = newKey;
    }

    @Override
    public boolean isSignificant() {
        return !Objects.equals(oldKey, newKey);
    }

    @Override
    public void redo() {
        setKey(newKey);
        super.redo();
    }

    @Override
    public void undo() {
        setKey(oldKey);
        super.undo();
    }

    private void setKey(UDISecurityKey key) {
        UDIDefinition def = UDIDataManager.getInstance().getUDIDefinition(udiName);
        if (def != null) {
            def.setSecurityKey(key);
        }
    }
}
