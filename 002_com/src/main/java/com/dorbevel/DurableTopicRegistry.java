/*
 * Keeps the durable subscriptions of one topic and passes each published message to every one of
 * them. The first dispatchMessage runs initialize, which waits for the application server, settles
 * the topic's storage directory and replays the saved topic.state file; each replayed entry is
 * subscribed again through the owning client with this registry. Each subscription's own state
 * lives in a separate file under the same directory and is loaded when it is added. The
 * subscription list is created lazily, so null means none has been added yet.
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

public class DurableTopicRegistry
{
    private JmsServer server;
    private DorbevelTopic topic;

    private List subscriptions;
    private boolean initialized;

    /**
     * get the location of a file given the topic , who owns it and the name.
     */
    public static File getDurableFile(String topic, String clientId, String subName)
    {
        // Builds <topic dir>/<clientId>_<subName> from the sanitized ids, so each pair of client
        // id and subscription name maps to one file.
        return new File(topic + File.separatorChar + StringUtils.sanitizeName(clientId) + '_' + StringUtils.sanitizeName(subName));
    }

    /**
     * add a durable subsciption to this topic
     * and load its stored state from the topic directory.
     */
    public void addSubscription(DurableSubscription ds)
    {
        if (subscriptions == null)
        {
            subscriptions = new ArrayList();
        }

        // Membership uses equals, so adding the same subscription twice neither duplicates it nor
        // reloads its state.
        if (!subscriptions.contains(ds))
        {
            subscriptions.add(ds);

            if (topic.getDirectory() != null)
            {
                File file = getDurableFile(topic.getDirectory(), ds.getClientId(), ds.getSubscriptionName());

                try
                {
                    ds.load(file.getPath());
                }
                catch (IOException e)
                {
                    // A failed load is only reported; the subscription stays in the list with
                    // whatever state it already had.
                    System.err.println("IO Error loading durable topic: " + e.getMessage());
                }
            }
        }
    }

    public DorbevelTopic getTopic()
    {
        return topic;
    }

    /**
     * read the state file and recreate the durable subscriptions
     * that were previously active.
     */
    protected void readState(InputStream in)
        throws IOException
    {
        DataInputStream dis = new DataInputStream(in);
        // State layout: an int count, then for each entry the client id and subscription name as
        // modified UTF-8, a boolean flag and, only when that flag is true, the selector string.
        int size = dis.readInt();

        for (int i = 0; i < size; i++)
        {
            String clientId = dis.readUTF();
            String subName = dis.readUTF();

            String selector = null;

            if (dis.readBoolean())
                selector = dis.readUTF();

            // A bad selector or a failed subscribe skips only that entry and reading goes on with
            // the next one; an IOException from the stream ends the whole read.
            try
            {
                server.getClient(clientId).subscribe(this, subName,
                    selector == null ? null : MessageSelector.compile(selector));
            }
            catch (InvalidSelectorException e)
            {
                System.err.println("Error loading durable topic subscriber '" + clientId + "':'" + subName + "': Invalid selector: " + selector + ": " + e.getMessage());
            }
            catch (JMSException e)
            {
                System.err.println("Error loading durable topic subscriber '" + clientId + "':'" + subName + "': " + e.getMessage());
            }
        }
    }

    public void bindContext(Context ctx)
    {
    }

    public DurableTopicRegistry(JmsServer server, DorbevelTopic topic)
    {
        this.server = server;
        this.topic = topic;
    }

    public void dispatchMessage(DorbevelMessage msg)
        throws JMSException
    {
        // initialized is set only at the end of initialize, so if initialize throws, the next
        // dispatch tries again.
        if (!initialized)
        {
            initialize();
        }

        if (subscriptions != null)
        {
            for (int i = 0; i < subscriptions.size(); i++)
            {
                ((DurableSubscription) subscriptions.get(i)).dispatch(msg);
            }
        }
    }

    public void initialize()
        throws JMSException
    {
        // Busy-waits while the application server is starting; once it is neither running nor
        // starting, the topic cannot be loaded and a JMSException ends the wait.
        while (!server.getApplicationServer().isRunning())
        {
            if (!server.getApplicationServer().isStarting())
            {
                throw new JMSException("Server shut down");
            }
        }

        if (topic.getDirectory() == null)
        {
            URL appConfig = server.getApplicationServer().getConfig().getConfig3().getDocumentUrl();

            if (appConfig != null)
            {
                try
                {
                    // Without a configured directory, one is derived from the application config
                    // document URL as jms/<topic name>/; if resolving fails the directory stays
                    // null and no state is read.
                    URL url = UrlUtil.resolveUrl(appConfig, "jms/" + topic.getTopicName() + "/");

                    topic.setDirectory(url.getFile());
                }
                catch (MalformedURLException e)
                {
                }
                catch (IOException e)
                {
                }
            }
        }

        // State is read only from an existing directory; a missing topic.state file simply means
        // there are no saved subscriptions.
        if ((topic.getDirectory() != null) && (new File(topic.getDirectory()).isDirectory()))
        {
            File file = new File(topic.getDirectory() + File.separatorChar + "topic.state");

            if (file.exists())
            {
                try
                {
                    FileInputStream in = new FileInputStream(file);
                    try
                    {
                        readState(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (IOException e)
                {
                    // getCanonicalPath can fail in its own right, so the message falls back to the
                    // plain path; either way the original read error's message is kept.
                    try
                    {
                        throw new JMSException("Error initializing topic, error reading topic state from '" + file.getCanonicalPath() + "': " + e.getMessage());
                    }
                    catch (IOException ex)
                    {
                        throw new JMSException("Error initializing topic, error reading topic state from '" + file.getPath() + "': " + e.getMessage());
                    }
                }
            }
        }

        // Reached even when no directory or state file was found, so a topic without storage is
        // not initialized again.
        initialized = true;
    }

    /**
     * activate all durable subscriptions of this topic.
     */
    public void activateSubscriptions()
    {
        if (subscriptions != null)
        {
            for (int i = 0; i < subscriptions.size(); i++)
            {
                ((DurableSubscription) subscriptions.get(i)).activate();
            }
        }
    }

    public void removeSubscription(DurableSubscription ds)
    {
        if (subscriptions != null)
        {
            subscriptions.remove(ds);
        }
    }
}
