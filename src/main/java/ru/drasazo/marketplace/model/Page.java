/*
 * A page's title and content; only the title has a getter.
 */
package ru.drasazo.marketplace.model;

public class Page {

    private String title;
    private String content;

    public String getTitle() {
        return title;
    }
}
