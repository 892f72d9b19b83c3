package io.lornelix.memory;

/** An object that can tell an estimate of the memory it holds, in bytes. */
public interface Sizable {

  long getMemorySize();
}
