/*
 * Turns serializable data, such as a project's user account list, into bytes for the PLC and back.
 */
package com.renlalio.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DataSerializer {

    private static final DataSerializer instance = new DataSerializer();

    public static DataSerializer getInstance() {
        return instance;
    }

    public byte[] serialize(Serializable data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * The object the bytes hold, or null when they hold none.
     */
    public Object deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.renlalio.**;!*"));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
