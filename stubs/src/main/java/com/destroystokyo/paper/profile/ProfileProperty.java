package com.destroystokyo.paper.profile;

/** Stand-in for Paper's ProfileProperty: a named, optionally signed profile value. */
public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) { this(name, value, null); }

    /**
     * Accepts a null name or value, which Paper's constructor rejects.
     */
    public ProfileProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    public String getSignature() { return signature; }
}
