/*
 * Writes a snapshot of a queue's messages to a stream in pages of at most ten, after dropping the
 * messages the selector does not match. The constructor takes the snapshot and filters it once.
 * writeEntries writes the total count and the first page, and each later writeEntryPage call
 * continues from the shared position.
 */
package com.dorbevel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class PagedEntryWriter {
  protected MessageSelector entryFilter;

  protected List entries;

  /**
   * Keeps only messages the selector matches, and with no selector every message is kept; removal
   * goes through the list's own iterator.
   */
  protected void removeFilteredEntries() {
    if (entryFilter == null)
      return;
    for (Iterator i = entries.iterator(); i.hasNext();) {
      MessageImpl m = (MessageImpl) i.next();
      if (entryFilter.matches(m))
        continue;
      i.remove();
    }
  }

  public void writeEntries(OutputStream rawOutput, DataOutputStream stream) throws IOException {
    stream.writeInt(entries.size());
    writeEntryPage(rawOutput, stream);
  }

  protected int position;

  public void writeEntryPage(OutputStream rawOutput, DataOutputStream stream) throws IOException {
    int entryCount = 10;

    // Example: with 23 entries and position 20 the last page holds 3; once position reaches the
    // size, a count of 0 and no entries are written.
    if (position + entryCount > entries.size()) {
      entryCount = entries.size() - position;
    }

    stream.writeInt(entryCount);

    for (int i = 0; i < entryCount; i++) {
      // position advances for each entry written, which is what lets the next call start where
      // this one stopped.
      MessageImpl entry = (MessageImpl) entries.get(position++);
      rawOutput.write(entry.getMessageType());
      entry.writeProperties(rawOutput, stream);
    }
  }


  public PagedEntryWriter(QueueDestination destination, final MessageSelector entryFilter) {
    entries = destination.snapshotMessages();
    this.entryFilter = entryFilter;
    removeFilteredEntries();
  }
}
