package com.rentevio.net.msg;

/**
 * Route of a {@link Msg2}: the sender's device id (filled in by the server when it forwards the
 * message), the policy, and the target device ids for {@link Policy#ToTarget}.
 */
public class DataFlow {

    public enum Policy {
        ToServer,
        ToTarget
    }

    public String source;
    public Policy policy;
    public String[] targets;

    public DataFlow() {
    }

    public DataFlow(String source, Policy policy, String[] targets) {
        this.source = source;
        this.policy = policy;
        this.targets = targets;
    }

    public String getSource() {
        return source;
    }
}
