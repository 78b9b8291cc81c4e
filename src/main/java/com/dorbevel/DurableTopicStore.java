/*
 * Keeps the durable subscriptions of one topic, hands each published message to every one of them,
 * and rebuilds them from disk. The first publish calls initialize. initialize waits for the server
 * to start, takes a persistence directory under the config root when the topic has none, and reads
 * the saved subscriber list from "topic.state" there. loadState then asks each saved client to
 * recreate its subscription. addSubscription stores a subscription and loads its queued messages
 * from the per-subscription file that subscriptionFile names in the same directory.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopic;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.naming.Context;

public class DurableTopicStore {
    private JmsServer         server;
    private DorbevelTopic             topic;
    /* List<TopicSubscription> */
    private List              subscriptions;
    private boolean           initialized;

    public DorbevelTopic getTopic() {
        return topic;
    }

    public void addSubscription(TopicSubscription subscription) {
        if (subscriptions == null)
            subscriptions = new ArrayList();
        // A subscription already in the list (by equals) is ignored, so its file is loaded only
        // once. A load IOException is only printed, and the subscription stays registered.
        if (!subscriptions.contains(subscription)) {
            subscriptions.add(subscription);
            if (topic.getPersistencePath() != null) {
                File loadFile = subscriptionFile(topic.getPersistencePath(),
                  subscription.getClientId(), subscription.getName());
                try {
                    subscription.loadFromFile(loadFile.getPath());
                } catch (IOException e) {
                    System.err.println("IO Error loading durable topic: " + e.getMessage());
                }
            }
        }
    }

    public void removeSubscription(TopicSubscription ts) {
        if (subscriptions != null)
            subscriptions.remove(ts);
    }

    public void publish(MessageImpl message)
      throws JMSException {

        // initialized becomes true only at the end of initialize, so a JMSException thrown there
        // leaves it false and the next publish tries again.
        if (!initialized) initialize();
        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.size(); ++i)
                ((TopicSubscription) subscriptions.get(i)).enqueue(message);
        }
    }

    public void initialize() throws JMSException {
        // Spins without sleeping until the server reports started. It throws if the server stops
        // running first.
        while (!server.getServer().isStarted()) {
            // Give up once the server is no longer starting
            if (!server.getServer().isRunning()) throw new JMSException("Server shut down");
        }
        if (topic.getPersistencePath() == null) {
            URL configBase = server.getServer().getJmsServer().getConfig2().getRootUrl();
            if (configBase != null) {
                try {
                    // For topic "orders" this resolves "jms/orders/" against the config root, and
                    // the URL's file part becomes the persistence path. If the URL cannot be
                    // formed, the path stays null and no state is loaded.
                    URL persistenceUrl = ClassPathUtils.resolveUrl(configBase, "jms/" + topic.getTopicName() + '/');
                    topic.setPersistencePath(persistenceUrl.getFile());
                } catch (MalformedURLException e) {
                    // Keep the persistence path null.
                } catch (IOException ignored) {
                }
            }
        }
        // State is read only when the path is an existing directory. A missing "topic.state" is
        // skipped without error.
        if (topic.getPersistencePath() != null)
            if (new File(topic.getPersistencePath()).isDirectory()) {
                File loadFrom = new File(topic.getPersistencePath()+File.separatorChar+"topic.state");

                if (loadFrom.exists()) {
                    try {
                        FileInputStream in = new FileInputStream(loadFrom);
                        try {
                            loadState(in);
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        // getCanonicalPath can itself fail, so the plain path is used in the
                        // message instead.
                        try {
                            throw new JMSException("Error initializing topic, error reading topic state from '"
                                + loadFrom.getCanonicalPath() + "': " + e.getMessage());
                        } catch (IOException e2) {
                            // canonical path not available
                            throw new JMSException("Error initializing topic, error reading topic state from '"
                                + loadFrom.getPath() + "': " + e.getMessage());
                        }
                    }
                }
            }
        initialized = true;
    }

    /**
     * Format: an int count, then per entry a UTF client id, a UTF subscription name, a boolean,
     * and a UTF selector only when the boolean is true. A failure on one entry is printed and the
     * loop goes on, because that entry's bytes are already read. Stream errors propagate.
     */
    protected void loadState(InputStream in) throws IOException {
        final DataInputStream din = new DataInputStream(in);
        int count = din.readInt();
        String selector;

        for (int i = 0; i < count; ++i) {
            String clientId = din.readUTF();
            String subName = din.readUTF();

            if (din.readBoolean())
                selector = din.readUTF();
            else selector = null;

            try {
                server.getClient(clientId).getDurableSubscription(this, subName,
                  selector == null ? null : MessageSelector.compile(selector));
            } catch (InvalidSelectorException e) {
                System.err.println("Error loading durable topic subscriber '" + clientId
                  + "':'" + subName + "': Invalid selector: " + selector + ": "
                  + e.getMessage());
            } catch (JMSException e) {
                System.err.println("Error loading durable topic subscriber '" + clientId
                  + "':'" + subName + "': " + e.getMessage());
            }
        }
    }

    public void bind(Context ctx) {
    }

    /**
     * With path "/d", client "c" and name "s", this gives "/d" + separator + sanitized "c" + '_' +
     * sanitized "s".
     */
    public static File subscriptionFile(String path, String clientId, String subName) {
        return new File(path + File.separatorChar + StringUtils.sanitizeIdentifier(clientId) + '_' + StringUtils.sanitizeIdentifier(subName));
    }

    public void expireSubscriptions() {
        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.size(); ++i) {
                TopicSubscription sub = (TopicSubscription) subscriptions.get(i);
                // Each subscription removes its own expired messages and deletes them from its
                // block store.
                sub.expireMessages();
            }
        }
    }

    /**
     * Nothing is loaded here; topic state is read on the first publish.
     */
    public DurableTopicStore(JmsServer server, DorbevelTopic topic) {
        this.server = server;
        this.topic = topic;
    }
}
