package com.alibaba.mobileim.conversation;

/**
 * Stand-in for the OpenIM chat SDK (not served): a conversation; its body tells whom it is with
 * (a YWTribeConversationBody for a tribe).
 */
public class YWConversation {

    private final Object conversationBody;

    public YWConversation(Object conversationBody) {
        this.conversationBody = conversationBody;
    }

    public Object getConversationBody() {
        return conversationBody;
    }
}
