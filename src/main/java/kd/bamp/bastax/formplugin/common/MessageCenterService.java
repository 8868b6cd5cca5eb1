/*
 * A task, runnable on a pool thread, that mails each message separately to one address under one
 * localized title.
 */
package kd.bamp.bastax.formplugin.common;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * 通过消息中心将各条消息发送给收件人邮箱。
 */
public class MessageCenterService implements Runnable {

    private final List<String> messages;
    private final String email;

    public MessageCenterService(List<String> messages, String email) {
        this.messages = messages;
        this.email = email;
    }

    @Override
    public void run() {
        String title = ResManager.loadKDString("业务资料变更检查提醒", "MessageCenterService_0", "bamp-bastax-formplugin");
        // One mail per message; an empty list sends nothing, and a send that throws stops the
        // rest.
        for (String message : messages) {
            MessageServiceHelper.sendMail(email, title, message);
        }
    }
}
