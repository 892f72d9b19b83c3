package io.lornelix.server.operation.show_config;

import io.lornelix.conf.ConfOption;
import io.lornelix.conf.ConfOptions;
import io.lornelix.server.Request;

import java.util.Comparator;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * SHOW CONFIG [LIKE 'pattern']: the options of the configuration and their values, sorted by key.
 * Hidden options are left out, and secret values are masked.
 */
public class ShowConfigMasterOperation {

    private static final String MASK = "*****";

    public static void execute(Request request) {
        String like = request.getSql().getShowOpLike();
        Pattern pattern = StringUtils.isEmpty(like) ? null
                : Pattern.compile(Pattern.quote(like).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE);
        ConfOptions.getAll().stream()
                .filter(ConfOption::isVisibleInShowConfig)
                .filter(option -> pattern == null || pattern.matcher(option.getKey()).matches())
                .sorted(Comparator.comparing(ConfOption::getKey))
                .forEach(option -> request.appendResults(new Object[]{option.getKey(),
                        option.isNoValueInShowConfig() ? MASK : option.buildDisplayValue()}));
    }
}
