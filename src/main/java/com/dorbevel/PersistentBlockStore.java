package com.dorbevel;

import com.dorbevel.util.ByteString;

/**
 * This class is a persistent repository.
 */
public abstract class PersistentBlockStore
{
  /**
   * Add a record to the store.
   */
  public abstract int addBlock(ByteString bs) throws java.io.IOException;

  /**
   * Retrieve a record from the store.
   */
  public abstract ByteString readBlock(int id) throws java.io.IOException;

  /**
   * Remove a block from the storage.
   */
  public abstract void removeBlock(int id) throws java.io.IOException;

  /**
   * Sync the instance.
   */
  public abstract void sync() throws java.io.IOException;

  /**
   * List the ids.
   */
  public abstract int[] listBlockIds() throws java.io.IOException;

  /**
   * Close the instance.
   */
  public abstract void close() throws java.io.IOException;
}
