package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerDocumentFrame;

/**
 * A tree node that knows the document frame it is shown in.
 */
public interface AssemblerFrameHolder
{
  public AssemblerDocumentFrame getFrame();
}
