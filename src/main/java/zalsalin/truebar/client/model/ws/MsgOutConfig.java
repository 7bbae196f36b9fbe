/*
 * Configuration message that fixes its type to CONFIG and carries the pipeline stage list passed
 * in.
 */
package zalsalin.truebar.client.model.ws;

import java.util.List;

import lombok.Getter;

import zalsalin.truebar.client.model.pipeline.StageOut;

@Getter
public class MsgOutConfig extends MsgOut {
    private final List<StageOut> pipeline;

    public MsgOutConfig(final List<StageOut> pipeline) {
        super(Type.CONFIG);
        this.pipeline = pipeline;
    }
}
