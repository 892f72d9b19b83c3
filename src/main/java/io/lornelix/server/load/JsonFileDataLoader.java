/*
 * Loads rows from a JSON file, compressed or not, as IO.getInputStreamCompressed decides, using
 * the javax.json streaming parser. extractJSONRow collects the scalar values seen up to the next
 * end event into a flat map. Each table field after the line pattern's prefix is then looked up by
 * its comment, or by its name when there is no comment, through getJsonObject and getJsonValue.
 * buildLine completes the row before sendInsertRow.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.file.IO;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;
import javax.json.stream.JsonParser;

class JsonFileDataLoader extends AbstractFileDataLoader {

    JsonFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean processExecuteLoad(PreJoinSession preJoinSession) throws IOException {
        // Returns true when cannotSendInsert stops the load or an IOException ends it.
        boolean isInterruped = false;
        String path = context.getPath();
        long skip = context.getParams().getSkip();
        LinePattern linePattern = buildLinePattern();

        try (InputStream in = IO.getInputStreamCompressed(path); JsonParser parser = Json.createParser(new BufferedInputStream(in))) {
            // Reused for every row and fully overwritten each time, since the loop fills every
            // index up to expectedReadLength.
            Object[] tline = new Object[linePattern.expectedReadLength()];
            Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
            while (parser.hasNext()) {
                try {
                    // Example: skip = 1 on [{"a":1},{"a":2}] skips the first object whole, and the
                    // second is the first row read.
                    if (skip > 0L) {
                        skipJsonRow(parser);
                        skip--;
                        continue;
                    }

                    // Read before cannotSendInsert counts it, so the end of an array is not
                    // counted as a row.
                    Map<String, Object> row = extractJSONRow(parser);
                    // An object without any key-value pair is dropped the same way and is not
                    // counted.
                    if (row.isEmpty()) {
                        continue;
                    }

                    if (cannotSendInsert()) {
                        isInterruped = true;
                        break;
                    }

                    if (limitReached()) {
                        break;
                    }
                    for (int i = 0; i < linePattern.expectedReadLength(); i++) {
                        // Fields are offset by prefixLength, so tline[0] maps to the first field
                        // after the prefix.
                        Field fi = vTable.getFields()[i + linePattern.prefixLength()];
                        tline[i] = getJsonObject(row, fi.getComment() != null ? fi.getComment() : fi.getName());
                    }
                    Object[] line = buildLine(linePattern, tline);

                    sendInsertRow(preJoinSession, line, ctx);
                } catch (IOException error) {
                    isInterruped = true;
                    doError(error);
                    break;
                } catch (Throwable error) {
                    doError(error);
                }
            }
        }
        return isInterruped;
    }

    private static void skipJsonRow(JsonParser parser) {
        // Consumes events up to the next START_OBJECT, then skipObject jumps to its end; if the
        // parser runs out first, nothing happens.
        while (parser.hasNext()) {
            JsonParser.Event event = parser.next();
            if (JsonParser.Event.START_OBJECT == event) {
                parser.skipObject();
                return;
            }
        }
    }

    private static Map<String, Object> extractJSONRow(JsonParser parser) {
        String keyName = null;
        Map<String, Object> mapLine = new HashMap<>();

        // Values are stored under the last KEY_NAME seen, and start events pass through. The first
        // END_OBJECT or END_ARRAY returns the map. Example: {"a":1,"b":"x"} yields {a=1, b=x} at
        // its END_OBJECT.
        while (parser.hasNext()) {
            JsonParser.Event event = parser.next();
            switch (event) {
                case KEY_NAME:
                    keyName = parser.getString();
                    break;
                case VALUE_STRING:
                    mapLine.put(keyName, parser.getString());
                    break;
                case VALUE_NUMBER:
                    mapLine.put(keyName, extractNumberValue(parser));
                    break;
                case VALUE_TRUE:
                    mapLine.put(keyName, Boolean.TRUE);
                    break;
                case VALUE_FALSE:
                    mapLine.put(keyName, Boolean.FALSE);
                    break;
                case VALUE_NULL:
                    // A JSON null is stored as Constants.NULL_VALUE.
                    mapLine.put(keyName, Constants.NULL_VALUE);
                    break;
                case START_ARRAY:
                case START_OBJECT:
                    break;
                default:
                    return mapLine;
            }
        }
        return mapLine;
    }

    private static Object extractNumberValue(JsonParser parser) {
        JsonValue jsonValue = parser.getValue();
        if (jsonValue instanceof JsonNumber) {
            JsonNumber jsonNumber = (JsonNumber) jsonValue;
            // Integral numbers become Long through longValue, others become Double. Example: 3
            // gives 3L, and 3.5 gives 3.5.
            if (jsonNumber.isIntegral()) {
                return jsonNumber.longValue();
            } else {
                return jsonNumber.doubleValue();
            }
        }
        // Used only if the parser's value is not a JsonNumber; the number's text is returned.
        return parser.getString();
    }


    private static Object getJsonObject(Map<String, Object> hdata, String name) {
		// Example: "addr.city" looks up "addr" as a Map, then "city" in it. A missing level
		// returns null, and a value that is not a Map fails the cast.
		String[] recs = name.split("\\.");
		for (int n = 0; n < recs.length - 1; n++) {
            hdata = (Map) getJsonValue(hdata, recs[n]);
			if (hdata == null) {
				return null;
			}
		}
		return getJsonValue(hdata, recs[recs.length - 1]);
	}

	private static Object getJsonValue(Map<String, Object> hdata, String name) {
		// An exact key match wins.
		Object obj = hdata.get(name);
		// simple case
		if (obj != null) {
			return obj;
		}

		// try camel case
		int i = name.indexOf('_');
		// Only the first underscore is removed and the next character uppercased: "first_name"
		// becomes "firstName", and "a_b_c" becomes "aB_c". A trailing underscore, as in "name_" (i
		// + 2 = 6 > 5), leaves the name unchanged.
		if ((i != -1) && (i + 2 <= name.length())) {
			name = name.substring(0, i) + Character.toUpperCase(name.charAt(i + 1)) + name.substring(i + 2);
		}
		return hdata.get(name);
	}

	@Override
	Object extractValueFromNativeType(Field field, Object value) {
		// Values arrive already typed by extractJSONRow as Long, Double, Boolean, String or
		// NULL_VALUE, so they pass through as they are.
		return value;
	}
}
