/*
 * Client exception holding a TruebarErrorIn exposed through a Lombok getter; its message embeds
 * the error's id and message, so a null error throws NullPointerException.
 */
package zalsalin.truebar.client.exception;

import lombok.Getter;

import zalsalin.truebar.client.model.rest.TruebarErrorIn;

@Getter
public class TruebarClientWsException extends TruebarClientException {

    private final TruebarErrorIn truebarErrorIn;

    public TruebarClientWsException(TruebarErrorIn truebarErrorIn) {
        super("Websocket error. Error id: %s. Message: %s.".formatted(truebarErrorIn.id(), truebarErrorIn.message()));
        this.truebarErrorIn = truebarErrorIn;
    }

}
