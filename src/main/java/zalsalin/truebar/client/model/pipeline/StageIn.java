/*
 * Record of a stage's task, its task type and its configuration options.
 */
package zalsalin.truebar.client.model.pipeline;

import java.util.List;

import zalsalin.truebar.client.model.pipeline.config.StageConfigIn;

public record StageIn(Task task, Task.Type type, List<StageConfigIn> configOptions) {

}
