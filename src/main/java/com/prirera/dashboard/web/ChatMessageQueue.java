/*
 * Keeps one shared, bounded, in-memory log of chat lines that other threads append to and HTTP
 * handlers read a piece at a time. add gives each text a rising id and the current time, then
 * drops the oldest entries beyond the cap. getAfter lets a poller fetch only the entries newer
 * than the last id it saw. clear and size act on the same queue.
 */
package com.prirera.dashboard.web;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class ChatMessageQueue {

    public static class ChatMessage {
        public final long id;
        public final String text;
        public final long timestamp;

        public ChatMessage(long id, String text, long timestamp) {
            this.id = id;
            this.text = text;
            this.timestamp = timestamp;
        }
    }

    private static final int MAX_MESSAGES = 1000;
    private static final ChatMessageQueue INSTANCE = new ChatMessageQueue();

    private final ConcurrentLinkedQueue<ChatMessage> messages = new ConcurrentLinkedQueue<>();
    /**
     * incrementAndGet runs before the first message is built, so ids start at 1 and a poller that
     * starts from lastId 0 receives the whole log.
     */
    private final AtomicLong idCounter = new AtomicLong(0);

    private ChatMessageQueue() {
    }

    public static ChatMessageQueue getInstance() {
        return INSTANCE;
    }

    public void add(String text) {
        ChatMessage msg = new ChatMessage(idCounter.incrementAndGet(), text, System.currentTimeMillis());
        messages.offer(msg);
        // Entries are removed from the head, where the oldest sit, so the 1001st add evicts the
        // message that has id 1.
        while (messages.size() > MAX_MESSAGES) {
            messages.poll();
        }
    }

    public List<ChatMessage> getAfter(long lastId) {
        List<ChatMessage> result = new ArrayList<>();
        // Iterating a ConcurrentLinkedQueue does not throw while other threads add or trim, and
        // results come back in queue order, oldest first.
        for (ChatMessage msg : messages) {
            if (msg.id > lastId) {
                result.add(msg);
            }
        }
        return result;
    }

    public void clear() {
        messages.clear();
    }

    public int size() {
        return messages.size();
    }
}
