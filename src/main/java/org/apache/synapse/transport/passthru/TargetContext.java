package org.apache.synapse.transport.passthru;

import org.apache.axis2.context.MessageContext;

/**
 * The transport's per-connection context, reduced to what replay capture needs: the message
 * context of the request being sent on the connection. The transport stores it as the session
 * attribute "CONNECTION_INFORMATION".
 */
public class TargetContext {

    private MessageContext requestMsgCtx;

    public MessageContext getRequestMsgCtx() {
        return requestMsgCtx;
    }

    public void setRequestMsgCtx(MessageContext requestMsgCtx) {
        this.requestMsgCtx = requestMsgCtx;
    }
}
