/*
 * Helpers around javax.json: readers that decode an input stream as UTF-8, and writers that add a
 * named array of exportable objects, ints or strings. Each save method opens the named array,
 * writes the elements in their order and closes it. Because the array has a name, the generator
 * must be inside an object when one is called.
 */
package io.lornelix.util;

import io.lornelix.file.JsonExportable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

public final class JsonHelper {

    private JsonHelper() {}

    public static JsonReader createReader(InputStream in) {
        return Json.createReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Same as createReader, but the decoder is wrapped in a BufferedReader so the stream is read
     * by blocks.
     */
    public static JsonReader createBufferedReader(InputStream in) {
        return Json.createReader(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }

    /** Writes the objects as an array named name; a null array is written empty. */
    public static void saveObjects(JsonGenerator gene, String name, JsonExportable[] objects) throws IOException {
        gene.writeStartArray(name);
        // A null array still writes the key, as "name": [], rather than leaving it out.
        if (objects != null) {
            for (JsonExportable o : objects) {
                // Each object writes its own element into the open array, so a null element fails
                // here.
                o.save(gene);
            }
        }
        gene.writeEnd();
    }

    public static void save(JsonGenerator gene, String name, int[] values) {
        gene.writeStartArray(name);
        if (values != null) {
            for (int v : values) {
                gene.write(v);
            }
        }
        gene.writeEnd();
    }

    public static void save(JsonGenerator gene, String name, String[] values) {
        gene.writeStartArray(name);
        if (values != null) {
            for (String v : values) {
                gene.write(v);
            }
        }
        gene.writeEnd();
    }

    public static void save(JsonGenerator gene, String name, Collection<String> values) {
        gene.writeStartArray(name);
        if (values != null) {
            for (String v : values) {
                gene.write(v);
            }
        }
        gene.writeEnd();
    }
}
