package com.rentevio.net.msg;

/**
 * A message routed by the server: it carries a {@link DataFlow} (who sent it, where it goes) and
 * an optional binary payload.
 */
public class Msg2 extends Msg {

    /**
     * Binary payload (media frames and the like).
     */
    public byte[] data;

    private DataFlow dataFlow;

    public DataFlow getDataFlow() {
        return dataFlow;
    }

    public void setDataFlow(DataFlow dataFlow) {
        this.dataFlow = dataFlow;
    }
}
