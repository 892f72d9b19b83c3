package io.lornelix.server.load;

import io.lornelix.ValueConverter;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Parses decimals with the number format of a load's locale ("3,5" in French). The whole text
 * must be a number; text the format cannot read whole (such as "1.5E3") goes to Double.
 */
class NumberFormatFloatingDecimalParser implements ValueConverter.FloatingDecimalParser {

    private final NumberFormat numberFormat;

    NumberFormatFloatingDecimalParser(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    @Override
    public float parseFloat(String str) throws NumberFormatException {
        return (float) parseDouble(str);
    }

    @Override
    public double parseDouble(String str) throws NumberFormatException {
        String text = str.trim();
        ParsePosition position = new ParsePosition(0);
        Number number;
        // NumberFormat is not thread-safe.
        synchronized (numberFormat) {
            number = numberFormat.parse(text, position);
        }
        if (number == null || position.getIndex() != text.length()) {
            return Double.parseDouble(text);
        }
        return number.doubleValue();
    }
}
