package io.lornelix.file;

import java.io.IOException;

import javax.json.stream.JsonGenerator;

/**
 * An object that can write itself to a JSON generator.
 */
public interface JsonExportable {

    void save(JsonGenerator gene) throws IOException;
}
