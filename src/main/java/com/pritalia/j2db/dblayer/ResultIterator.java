/*
 * Iterates over rendered SQL values from a source iterator and returns the placeholder string
 * between consecutive values. Each call to next flips pending. A value call renders source.next()
 * through QueryRenderer.renderValue and sets the flag. The following call clears it and returns
 * the placeholder without touching the source.
 */
package com.pritalia.j2db.dblayer;

import java.util.Iterator;
import java.util.Map;

class ResultIterator implements Iterator<String> {
  final QueryRenderer owner;
  private final Iterator source;
  private final boolean compact;
  private final TypedValueList context;
  private final Map extras;
  
  /**
   * True after a value was returned, meaning the next call owes the placeholder.
   */
  boolean pending;
   
  ResultIterator(final QueryRenderer owner, final Iterator source, final boolean compact, final TypedValueList context, final Map extras)
  {
    this.owner = owner;
    this.source = source;
    this.compact = compact;
    this.context = context;
    this.extras = extras;
    pending = false;
  }
  
  public boolean hasNext()
  {
    // Only the source is checked, so for a source [a, b] a hasNext loop yields a, placeholder, b
    // and stops without a trailing placeholder.
    return source.hasNext();
  }

  /**
   * Returns the rendered values of the source, each one followed by the placeholder.
   */
  public String next()
  {
    String next;
    if (pending)
    {
      pending = false;
      next = placeholder;
    }
    else
    {
      pending = true;
    	next = QueryRenderer.renderValue(owner, source.next(), compact, true, null , null, context, null, false, extras);
    }
    return next;
  }
  
  public void remove()
  {}
  
  private static final String placeholder;

  static
  {
    char[] chars = "".toCharArray();
    int length = chars.length;
    int index = 0;
    // each character is xor-ed with a repeating five-value key
    do
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 50;
          break;
        case 1:
          key = 12;
          break;
        case 2:
          key = 31;
          break;
        case 3:
          key = 49;
          break;
        default:
          key = 100;
          break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    while (index < length);
    placeholder = new String(chars).intern();
  }
}
