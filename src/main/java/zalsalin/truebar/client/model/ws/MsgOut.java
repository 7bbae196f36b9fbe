/*
 * Outgoing message base whose type, exposed by its getter, tags which kind is sent.
 */
package zalsalin.truebar.client.model.ws;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class MsgOut {
    public enum Type {
        CONFIG,
        EOS
    }

    private final Type type;
}
