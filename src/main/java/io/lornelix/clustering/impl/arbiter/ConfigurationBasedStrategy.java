/*
 * Primary check that reads the strategy name from the arbiter configuration on every call and
 * delegates to the matching strategy, so a changed setting takes effect at the next check. Unknown
 * names fall back to the last-successful-status check, with a warning.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;
import io.lornelix.clustering.api.arbiter.ArbiterContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

enum ConfigurationBasedStrategy implements PrimaryCheckStrategy {
    INSTANCE;
    private static final Logger LOGGER = LogManager.getLogger(ConfigurationBasedStrategy.class);

    @Override
    public boolean isPrimaryAlive(ArbiterContext arbiterContext) {
        return resolveStrategy(arbiterContext).isPrimaryAlive(arbiterContext);
    }

    private static PrimaryCheckStrategy resolveStrategy(ArbiterContext arbiterContext) {
        CheckStrategy checkStrategy = resolveCheckStrategy(arbiterContext);
        switch (checkStrategy) {
            case LAST_STATUS:
                return LastStatusStrategy.INSTANCE;
            case LAST_SUCCESSFUL_STATUS:
                return LastSuccessfulStatusStrategy.INSTANCE;
            // Reached only for a constant not listed above; it gives the same fallback.
            default:
                LOGGER.warn("Non managed PrimaryCheckStrategy: {}, fallback to default value: LAST_SUCCESSFUL_STATUS", checkStrategy);
                return LastSuccessfulStatusStrategy.INSTANCE;

        }
    }

    private static CheckStrategy resolveCheckStrategy(ArbiterContext arbiterContext) {
        ArbiterConfiguration configuration = arbiterContext.configuration();
        String strategy = configuration.primaryCheckStrategy();
        try {
            // valueOf needs the exact constant name, so 'last_status' throws
            // IllegalArgumentException and resolves to LAST_SUCCESSFUL_STATUS.
            return CheckStrategy.valueOf(strategy);
        } catch (IllegalArgumentException e) {

            LOGGER.warn("Unable to resolve primary-check-strategy for value: '{}', fallback to default: LAST_SUCCESSFUL_STATUS", strategy, e);
            return CheckStrategy.LAST_SUCCESSFUL_STATUS;
        }
    }
}
