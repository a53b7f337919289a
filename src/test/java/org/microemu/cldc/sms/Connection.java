package org.microemu.cldc.sms;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Takes the place of MicroEmulator's sms protocol class in the tests: Connector.open("sms://...")
 * loads org.microemu.cldc.sms.Connection by name, and the test classes come first on the class
 * path. Like the jar's class it refuses by default (open answers null, so nothing is sent); only
 * a test's own call to acceptNext lets the next message go out, and sent keeps it.
 */
public class Connection implements MessageConnection, ClosedConnection {
    /**
     * The lock on Connection.class guards this flag, because acceptNext runs on the test thread
     * while open runs on the game's thread.
     */
    private static boolean accept;
    /** Each message sent, as its address, a space and its text. */
    public static final List<String> sent = new ArrayList<String>();
    private String address;

    /** Lets the next message through; every later one is refused again. */
    public static synchronized void acceptNext() {
        accept = true;
    }

    public javax.microedition.io.Connection open(String name) {
        synchronized (Connection.class) {
            // The flag is checked and cleared under one lock, so each acceptNext lets exactly one
            // open through.
            if (!accept)
                return null;
            accept = false;
        }
        // The address is kept for newMessage(type), which has no address of its own.
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        // Only text messages are made; any other type gives null.
        if (!TEXT_MESSAGE.equals(type))
            return null;
        return new TextMessage() {
            private String text, where = to;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getAddress() {
                return where;
            }

            public void setAddress(String address) {
                where = address;
            }

            public Date getTimestamp() {
                return null;
            }
        };
    }

    public void send(Message message) {
        synchronized (Connection.class) {
            // A message that is not a TextMessage throws ClassCastException here.
            sent.add(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
        }
    }

    public int numberOfSegments(Message message) {
        // Every message counts as one segment, whatever its length.
        return 1;
    }

    /**
     * Nothing is ever received, so this returns null at once.
     */
    public Message receive() {
        return null;
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
