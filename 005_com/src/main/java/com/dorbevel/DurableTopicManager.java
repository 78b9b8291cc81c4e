/*
 * Keeps the consumers subscribed to one topic and hands each dispatched message to every
 * registered consumer, in registration order. Before the first dispatch, initialize settles a
 * persistence folder: it uses the topic's own path, or else resolves "jms/<topic name>/" against
 * the server configuration URL. If that folder exists and contains topic.state, loadState reads it
 * and re-creates the durable subscriptions through the server's clients. Each consumer added while
 * a persistence path is set then loads its own state from the file that getDurableFile names.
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

public class DurableTopicManager {
  private JmsServer       server;
  private DorbevelTopic   topic;
  private List            subscribers;

  private boolean         stateLoaded;

  public DorbevelTopic getTopic() {
    return topic;
  }

  /**
   * Adding a consumer that is already in the list (by equals) does nothing, so its state is not
   * loaded a second time. If loading fails, the error is printed and the consumer stays
   * registered.
   */
  public void addSubscriber(ServerConsumer consumer) {
    if (subscribers == null) subscribers = new ArrayList();

    if (subscribers.contains(consumer))
      return;

    subscribers.add(consumer);

    if (topic.getPersistencePath() == null) {
      return;
    }

    File f = getDurableFile(topic.getPersistencePath(),consumer.getSubscriptionId(),consumer.getName());

    // ok, check if we can find the persistent subscriber state here
    try {
      consumer.loadState(f.getPath());
    } catch (IOException e) {
      System.err.println("IO Error loading durable topic: "+e.getMessage());
    }

  }
  
  public void removeSubscriber(ServerConsumer consumer) {
    if (subscribers == null) return;
    subscribers.remove(consumer);
  }

  /**
   * Runs initialize lazily on the first call. stateLoaded is set only when initialize returns
   * normally, so if initialize throws, the next dispatch tries again.
   */
  public void dispatch(DorbevelMessage message) throws JMSException {
    if (!stateLoaded)
      initialize();

    if (subscribers == null) return;

    for (int n=0;n<subscribers.size();n++) {
      ServerConsumer sc = (ServerConsumer) subscribers.get(n);
      sc.deliver(message);
    }
  }

  public void initialize() throws JMSException {
    // Waits until the server is available, asking shouldRetry after each failed check. If
    // shouldRetry returns false, the connection fails with "Server shut down".
    do {
      if (server.getServer().isAvailable()) {
        if (topic.getPersistencePath() == null) {
          // try to guess server configuration folder
          URL url2 = server.getServer().getConfiguration().getContext().getUrl();
          if (url2 != null) {
            try {
              // For a topic named "orders", the guessed folder is the file part of the
              // configuration URL resolved with "jms/orders/". Resolution errors are ignored and
              // leave the path null, which turns persistence off below.
              URL url = UrlResolver.resolve(url2
                ,"jms/"+topic.getTopicName()+"/");
              topic.setPersistencePath(url.getFile());
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
          }
        }

        // A missing path, or a path that is not a directory, still marks state as loaded, so
        // dispatch does not retry initialization.
        if (topic.getPersistencePath() == null ||
            !((new File(topic.getPersistencePath()).isDirectory()))) {
          // persistence disabled
          stateLoaded = true;
          return;
        }

        File state = new File(topic.getPersistencePath()+File.separatorChar+"topic.state");

        if (state.exists()) {
          try {
            // we've got state information ...
              FileInputStream in = new FileInputStream(state);

            try {
              loadState(in);
            } finally {
              in.close();
            }
          } catch (IOException e) {
            try {
              // getCanonicalPath can itself throw IOException, so the message falls back to the
              // plain path.
              throw new JMSException("Error initializing topic, error reading topic state from '"+state.getCanonicalPath()+"': "+e.getMessage());
            } catch (IOException e2) {
              throw new JMSException("Error initializing topic, error reading topic state from '"+state.getPath()+"': "+e.getMessage());
            }
          }
        }
        stateLoaded = true;
        return;
      }
    } while (server.getServer().shouldRetry());
    throw new JMSException("Server shut down");
  }

  /**
   * Expects an int count, then for each entry the client id and the subscription name as UTF
   * strings, followed by a boolean flag and a selector string only when the flag is true. A bad
   * entry is printed and skipped; read errors on the stream reach the caller.
   */
  protected void loadState(InputStream in) throws IOException {
    DataInputStream ds = new DataInputStream(in);

    int cnt = ds.readInt();
    
    for (int n=0;n<cnt;n++) {
      String clientId = ds.readUTF();
      String name = ds.readUTF();
      String selector = ds.readBoolean()?ds.readUTF():null;

      try {
        server.getClient(clientId).getDurableSubscription(this,name,(selector==null)?null:MessageSelector.compileCached(selector));
      } catch (InvalidSelectorException e) {
        System.err.println("Error loading durable topic subscriber '"+clientId+"':'"+name+"': Invalid selector: "+selector+": "+e.getMessage());
      } catch (JMSException e) {
        System.err.println("Error loading durable topic subscriber '"+clientId+"':'"+name+"': "+e.getMessage());
      }
    }
  }

  /**
   * Builds "<base><separator><safe clientId>_<safe subscriptionName>", each name passed through
   * StringUtils.toSafeName. addSubscriber gives each consumer its own state file this way.
   */
  public static File getDurableFile(String baseName,String clientId,String subscriptionName) {
    return new File(baseName+File.separatorChar+StringUtils.toSafeName(clientId)+'_'+StringUtils.toSafeName(subscriptionName));
  }

}
