package com.calderel.sicuropeople.api;

/**
 * The id of a unit's custom field, as the field call answers it.
 */
public class FieldId {
    private final Long id;

    public FieldId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
