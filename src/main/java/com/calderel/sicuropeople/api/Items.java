package com.calderel.sicuropeople.api;

import java.util.List;

/**
 * The units that a search found.
 */
public class Items {
    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        private long id;

        public long getId() {
            return id;
        }
    }
}
