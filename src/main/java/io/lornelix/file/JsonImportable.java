package io.lornelix.file;

import javax.json.JsonObject;

/**
 * An object that can read itself back from a JSON object.
 */
public interface JsonImportable<T> {

    T load(JsonObject object);
}
