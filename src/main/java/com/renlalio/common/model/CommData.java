/*
 * A block of bytes in the form the PLC takes it over its communication link: the settings of a
 * module, a port or the CPU as they go into a download file. of builds one by writing the fields
 * big-endian in turn.
 */
package com.renlalio.common.model;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class CommData {

    /**
     * Writes the fields of a block.
     */
    public interface FieldWriter {
        void write(DataOutputStream out) throws IOException;
    }

    private final byte[] bytes;

    public CommData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static CommData of(FieldWriter writer) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            writer.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new CommData(buffer.toByteArray());
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getSize() {
        return bytes.length;
    }

    /**
     * The room the block takes in the CPU's memory: its bytes rounded up to whole 4-byte words.
     */
    public int getAddressSize() {
        return (bytes.length + 3) & ~3;
    }
}
