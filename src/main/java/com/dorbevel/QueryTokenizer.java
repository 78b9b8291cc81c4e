/*
 * Splits a range of a character array into query tokens: quoted strings, words, numbered
 * parameters, two-character comparison operators and single characters. nextToken consumes a token
 * and records where it began in previousPosition, and peekMatch looks ahead and then restores both
 * positions. acceptToken refuses any token equal to a current reserved word and leaves it unread.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class QueryTokenizer
{
  private char[] chars;
  private int position;
  private int end;
  private int previousPosition;

  /**
   * Tokens matching any of these words are rejected by acceptToken; null disables the check.
   */
  private String[] reservedWords;

  public QueryTokenizer(final char[] chars, int position, int len)
  {
    this.chars = chars;
    this.position = position;
    this.end = position+len;

    // Rejects a range that runs past the array, e.g. position 5 with len 10 on a 12-character
    // array, so later reads stay in bounds.
    if ( chars.length < end )
      throw new IllegalArgumentException("data length was less than end");
  }

  /**
   *
   * @param emptyOk whether running out of input returns null instead of throwing
   * @return the next token, if there is one.  if none, then throw an exception or return null
   */
  public CharString nextToken(boolean emptyOk)
    throws EJBQueryParseException
  {
    // step 1:  skip whitespace
    while ( position < end )
    {
      char c = chars[ position ];

      if ( c!= ' ' && c != '\n' && c != '\r' && c != '\t' )
        break;

      position ++;
    }

    // mark the start of this next token
    int prev = previousPosition;
    // The old value is kept in prev so acceptToken can restore it when it rejects a reserved word.
    previousPosition = position;

    // if we are at the end, then bail out
    if ( position >= end )
    {
      if ( emptyOk )
        return null;

      throw new EJBQueryParseException("Premature end of query", new CharString( chars, position, 0 )  );
    }

    // string literal
    if ( chars[ position ] == '\'' )
    {
      // The token keeps its quotes, and a doubled quote stays in the text as two characters, so
      // 'it''s' is one 7-character token.
      int start = position ++;

      while ( position < end )
      {
        // handle escaping
        if ( chars[ position ] == '\'' )
        {
          if ( position + 1 < end && chars[ position + 1] == '\'' )
          {
            position ++;
          }
          else
          {
            position ++;

            return acceptToken( new CharString( chars, start, position - start ), prev, emptyOk );
          }
        }

        position ++;
      }

      throw new EJBQueryParseException("Missing closing ' for string literal", new CharString( chars, position, 0 )  );
    }

    // read an identifier
    if ( Character.isLetterOrDigit( chars[ position ] )
         || ( chars[ position ] == '.' ||  chars[ position ] == '_' )
    )
    {
      // Letters, digits, dots and underscores run together, so o.name, 12 and 1.5 are each one
      // token.
      int start = position ++;

      while ( position < end && ( Character.isLetterOrDigit( chars[position] )
                                  || chars[position] == '.' || chars[position] == '_'
        ) )
      {
        position ++;
      }

      return acceptToken( new CharString( chars, start, position - start ), prev, emptyOk );
    }

    // input parameters
    if ( chars[ position ] == '?' )
    {
      // A ? followed by any digits, such as ?12, is one token; a bare ? is a one-character token.
      int start = position ++;

      while ( position < end && Character.isDigit( chars[position] ) )
      {
        position ++;
      }

      return acceptToken( new CharString( chars, start, position - start ), prev, emptyOk );
    }

    // read the comparative operators

    // <=, <>
    if ( chars[ position ] == '<' && position < end - 1
         && ( chars[ position + 1 ] == '=' || chars[ position + 1] == '>'  )
    )
    {
      // The test above also requires position < end - 1, so a lone < or > at the end of the range
      // falls through to the single-character case.
      position += 2;

      return acceptToken( new CharString( chars, position - 2, 2 ), prev, emptyOk );
    }

    // >=
    if ( chars[ position ] == '>' && position < end - 1
         && ( chars[ position + 1 ] == '=' )
    )
    {
      position += 2;

      return acceptToken( new CharString( chars, position - 2, 2 ), prev, emptyOk );
    }

    // single character
    position ++;

    return acceptToken( new CharString( chars, position - 1, 1 ), prev, emptyOk );
  }

  /**
   * Swaps in a new reserved-word list and returns the previous one, which lets a caller put it
   * back later.
   */
  public String[] setReservedWords(String[] words)
  {
    String[] result = this.reservedWords;
    this.reservedWords = words;

    return result;
  }

  public String[] getReservedWords()
  {
    return reservedWords;
  }

  /**
   * Reads ahead with emptyOk true, so end of input or a reserved word gives false instead of
   * throwing. Both positions are restored in finally, even if tokenizing throws.
   */
  public boolean peekMatch(String test, boolean caseSensitive)
    throws EJBQueryParseException
  {
    int oldP = position;
    int prev = previousPosition;

    try
    {
      CharString peek = nextToken( true );

      return ( peek != null && ( ( caseSensitive ) ? peek.contentEquals( test ) : peek.equalsIgnoreCase( test ) ) );
    }
    finally
    {
      position = oldP;
      previousPosition = prev;
    }
  }

  public CharString acceptToken(CharString token, int prev, boolean emptyOk)
    throws EJBQueryParseException
  {
    if ( reservedWords != null )
    {
      for ( int i = 0, max = reservedWords.length; i < max; i ++ )
      {
        if ( token.contentEquals( reservedWords[ i ] ) )
        {
          // Rewinding to the token's offset leaves the reserved word unread for the next call.
          position = token.offset;
          previousPosition = prev;

          if ( !emptyOk )
            throw new EJBQueryParseException( "Premature end of query", new CharString( chars, position, 0 )  );

          return null;
        }
      }

      return token;
    }
    else
    {
      return token;
    }
  }
}
