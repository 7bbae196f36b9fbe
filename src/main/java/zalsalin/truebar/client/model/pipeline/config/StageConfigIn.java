/*
 * Incoming stage configuration: a tag, feature names, and parameter descriptions in a map keyed by
 * string.
 */
package zalsalin.truebar.client.model.pipeline.config;

import java.util.List;
import java.util.Map;

import zalsalin.truebar.client.model.pipeline.Tag;

public record StageConfigIn(Tag tag, List<String> features, Map<String, StageParameterInfo> parameters) {

}
