/*
 * End-of-stream message; the primitive argument is boxed, so lockSession is never null here.
 */
package zalsalin.truebar.client.model.ws;

import lombok.Getter;

@Getter
public class MsgOutEos extends MsgOut {
    private final Boolean lockSession;

    public MsgOutEos(final boolean lockSession) {
        super(Type.EOS);
        this.lockSession = lockSession;
    }
}
