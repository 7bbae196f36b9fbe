/*
 * Outgoing stage configuration: a tag plus a free-form map of parameter values.
 */
package zalsalin.truebar.client.model.pipeline.config;

import java.util.Map;

import zalsalin.truebar.client.model.pipeline.Tag;

public record StageConfigOut(Tag tag, Map<String, Object> parameters) {

}
