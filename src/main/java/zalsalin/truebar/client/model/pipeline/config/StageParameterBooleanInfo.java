/*
 * Boolean parameter description, chosen when the JSON "type" property is "Boolean", holding a list
 * of Boolean options and a Boolean default.
 */
package zalsalin.truebar.client.model.pipeline.config;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class StageParameterBooleanInfo extends StageParameterInfo {

    private final List<Boolean> options = null;
    private final Boolean defaultOption = null;

}
