/*
 * Holds one picture URL, its only field, which is null until set.
 */
package com.obroro.mingyao.model;

/** One start-up picture. */
public class Pics {
    private String url;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
