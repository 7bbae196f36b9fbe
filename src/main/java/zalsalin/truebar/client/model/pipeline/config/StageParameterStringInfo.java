/*
 * String parameter description, chosen when the JSON "type" is "String", holding a list of string
 * options and a string default.
 */
package zalsalin.truebar.client.model.pipeline.config;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class StageParameterStringInfo extends StageParameterInfo {

    private final List<String> options = null;
    private final String defaultOption = null;

}
