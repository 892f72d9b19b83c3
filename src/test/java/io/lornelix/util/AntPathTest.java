package io.lornelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AntPathTest {

    @Test
    void directoryFiltersMatchAntPatterns() {
        AntPath matcher = new AntPath();
        assertTrue(matcher.match("2024/**/data*", "2024/01/02/data_1"));
        assertTrue(matcher.match("2024/**", "2024"));
        assertFalse(matcher.match("2024/*", "2024/01/02"));
        assertFalse(matcher.match("a?c", "ABC"));
        matcher.setCaseSensitive(false);
        assertTrue(matcher.match("a?c", "ABC"));
    }

    @Test
    void quotedFieldNamesAreUnquoted() {
        assertEquals("t.a`b", FieldEscaper.unQuoteFieldName("`t`.`a``b`"));
        assertEquals("x", FieldEscaper.unQuoteFieldName(" `x` ", true));
    }
}
