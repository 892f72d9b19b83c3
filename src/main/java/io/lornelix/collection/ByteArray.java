package io.lornelix.collection;

/** Holder of a byte buffer that can be written as is. */
public interface ByteArray {

  byte[] getData();
}
