package com.dorbevel;

/*
 * Returns false from matches() where the wrapped
 * matcher returns true for the same string, and the reverse.
 */
public class NegatedNameFilter implements StringMatcher {
  private StringMatcher wrapped;

  /**
   * wrapped must not be null, since every matches() call goes to it.
   */
  public NegatedNameFilter(StringMatcher wrapped) {
    this.wrapped = wrapped;
  }

  /*
   * @see com.dorbevel.StringMatcher#matches(java.lang.String)
   */
  public boolean matches(String nameToTest) {
    return !wrapped.matches(nameToTest);
  }
}
