/*
 * Enumerates the messages in a list that pass a selector, and a null selector passes all of them.
 * The index is kept on the next match ahead of time, so hasMoreElements only tests it against -1.
 */
package com.dorbevel;

import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

public class FilteredEnumeration implements Enumeration
{
  private List elements;
  private MessageSelector filter;
  // position of the next matching element, -1 once exhausted
  private int index;

  public boolean hasMoreElements()
  {
    boolean hasMoreElements = false;
    if (index != -1)
      hasMoreElements = true;
    return hasMoreElements;
  }

  /**
   * Moves forward from the current index to the first match, or to -1 at the end; with [rejected,
   * accepted] the constructor stops at 1.
   */
  protected void advance()
  {
    while (index < elements.size())
    {
      if (filter != null
          && !filter.matches((MessageImpl) elements.get(index)))
        index++;
      else
        return;
    }

    index = -1;
  }

  public Object nextElement()
  {
    if (index == -1)
      throw new NoSuchElementException();
    // The current match is read before advancing to the next one.
    MessageImpl element = (MessageImpl) elements.get(index);
    index++;
    advance();
    return element;
  }

  public FilteredEnumeration(List list, MessageSelector selector)
  {
    elements = list;
    filter = selector;
    advance();
  }
}
