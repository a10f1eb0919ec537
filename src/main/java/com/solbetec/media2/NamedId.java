/*
 * Serializable pair of an id and a name; the no-argument form leaves id at 0 and name null.
 */
package com.solbetec.media2;

import java.io.Serializable;

public class NamedId implements Serializable {
    public long id = 0;
    public String name = null;
    public NamedId() {

    }
    public NamedId(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
