/*
 * Settings of a project transfer to the PLC; its TransferMode names the kind of transfer by an id
 * that projects store.
 */
package com.renlalio.common.model.system;

public class TransferSettings {

    public enum TransferMode {
        DEBUG(0);

        private final int id;

        TransferMode(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
