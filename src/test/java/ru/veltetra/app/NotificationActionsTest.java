package ru.veltetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.json.JSONArray;
import org.junit.Test;

/** The buttons of the app's notifications: declining a call, replying to a message. */
public class NotificationActionsTest extends PhoneTest {

    @Test
    public void declineReachesThePageAndRemovesTheCall() throws Exception {
        phone.command("bg");
        local("/local/notify", "{\"title\":\"Входящий звонок\",\"body\":\"Боб\"}");
        Notification call = phone.notification(50);
        assertEquals("Decline", Phone.actions(call).get(0).title);
        phone.command("press 50 1");
        assertNull(phone.notification(50));
        assertTrue(Phone.scripts.contains("window.cordoDeclineCall && cordoDeclineCall()"));
    }

    @Test
    public void replyGoesToThePageOrWaitsForIt() throws Exception {
        phone.command("bg");
        local("/local/notify", "{\"title\":\"Боб\",\"body\":\"Как дела?\",\"chat\":\"u:bob\"}");
        int id = Notifier.chatId("u:bob");
        phone.command("press " + id + " 1    ");
        assertEquals("Как дела?", text(phone.notification(id)));
        phone.command("press " + id + " 1 Отлично");
        assertTrue(Phone.scripts.contains("window.cordoQuickReply && window.cordoQuickReply(\"Отлично\",\"u:bob\")"));
        assertEquals("Ответ отправлен", text(phone.notification(id)));

        local("/local/notify", "{\"title\":\"Боб\",\"body\":\"Ты где?\",\"chat\":\"u:bob\"}");
        phone.main.destroy();
        phone.command("press " + id + " 1 Скоро буду");
        assertEquals("Ответ отправится, когда вы откроете Cordo", text(phone.notification(id)));
        JSONArray replies = local("/local/pending-replies", "{}").json().getJSONArray("replies");
        assertEquals(1, replies.length());
        assertEquals("u:bob", replies.getJSONObject(0).getString("chat"));
        assertEquals("Скоро буду", replies.getJSONObject(0).getString("text"));
        assertEquals(0, local("/local/pending-replies", "{}").json().getJSONArray("replies").length());
    }
}
