/*
 * Stand-in for the Getui push SDK (not served by any registry): one tag.
 */
package com.igexin.sdk;

public class Tag {
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
