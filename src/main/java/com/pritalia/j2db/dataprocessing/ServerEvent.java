/*
 * An event that carries its source; its text form is a prefix built once at class load, followed
 * by the source.
 */
package com.pritalia.j2db.dataprocessing;

import java.util.EventObject;

public class ServerEvent extends EventObject {
    static final private String prefix;
    static {
        final char[] chars = "".toCharArray();
        // Each char is XORed with one of five key chars, picked by its position modulo 5.
        for (int i = 0, k; i < (k = chars.length); i++) {
            chars[i] ^= i % 5 == 0 ? '$' : i % 5 == 1 ? '\032' : i % 5 == 2 ? '\013' : i % 5 == 3 ? ';' : 'o';
        }
        prefix = new String(chars).intern();
    }

    public ServerEvent(Object source) {
        super(source);
    }

    /**
     * @see java.util.EventObject#toString()
     */
    @Override
    public String toString() {
        // The inherited source field is never null here, because the EventObject constructor
        // rejects a null source.
        return prefix + source;
    }
}
