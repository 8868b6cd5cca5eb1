/*
 * Stand-in for the host platform (kd.bos): the message service. No mail server is here, so it keeps
 * what it was asked to send, for a run to read back.
 */
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.List;

public final class MessageServiceHelper {

    private static final List<String[]> SENT = new ArrayList<>();

    private MessageServiceHelper() {
    }

    public static synchronized void sendMail(String receiver, String title, String content) {
        SENT.add(new String[]{receiver, title, content});
    }

    /** Each sent mail as receiver, title and content. */
    public static synchronized List<String[]> getSent() {
        return new ArrayList<>(SENT);
    }
}
