/*
 * Checks that the result counters of one query add into a global total and report crossing
 * RESULT_MAX.
 */
package io.lornelix.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.conf.ConfLimitOptions;

import org.junit.jupiter.api.Test;

class MetricFactoryTest {

    @Test
    void aQueryPastTheResultLimitGetsAnErrorAndReleasesItsMemory() {
        long limit = ConfLimitOptions.RESULT_MAX.getLong();
        GlobalResultSize global = MetricFactory.getGlobalLimitChecker();
        long before = global.getTotal();
        QueryResultSize request = MetricFactory.registerQueryResult(MetricFactory.createRequestIdentifier(991, 0));
        QueryResultSize output = MetricFactory.registerQueryResult(991, 0, QueryIdentifier.Type.RESULT_OUPUT);

        // Half the limit stays within it; the second counter's half plus one brings query 991 to
        // limit + 1.
        assertFalse(request.updateAndCheck(limit / 2).isPresent());
        assertTrue(output.updateAndCheck(limit / 2 + 1).isPresent());
        assertEquals(before + limit + 1, global.getTotal());
        assertEquals(limit + 1, output.getAllMaximum());

        // Cleaning the request counter also takes back the output's share, so the total returns to
        // before.
        request.cleanAll();
        assertEquals(before, global.getTotal());
        assertTrue(MetricFactory.isFeedbackReached(100, 0, 100));
        assertFalse(MetricFactory.isFeedbackReached(100, 50, 149));
    }
}
