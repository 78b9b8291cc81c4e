package com.dorbevel;

import javax.jms.QueueBrowser;

  public
 class QueueBrowserImpl
 implements QueueBrowser
 {
  private javax.jms.Queue queue;
  private QueueDestination store;
  private MessageSelector selector;

  public String getMessageSelector()
  {
	return selector == null ? null : selector.getSelector();
  }

  public javax.jms.Queue getQueue()
  {
    return queue;
  }

  public void close()
  {
    // does nothing
  }

  /**
   * Each call asks the store for a fresh browse; a null selector is passed through. close() has
   * nothing to release.
   */
  public java.util.Enumeration getEnumeration()
  {
    return store.browse(selector);
  }

  public QueueBrowserImpl(javax.jms.Queue queue, MessageSelector selector, QueueDestination store)
  {
	this.queue = queue;
    this.selector = selector;
    this.store = store;
  }
 }
