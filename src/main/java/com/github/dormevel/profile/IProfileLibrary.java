package com.github.dormevel.profile;

import java.util.Map;

/**
 * Provide a facade inquiry over heterogeneous set of profiles, indexed
 * internally by simple string as query numerical or char based key.
 */
public interface IProfileLibrary {

    public static final String TITLE = "title";
    public static final String TITLE_DEFAULT = "default";

    /**
     * Key whose value names another title; getObjectByTitle starts from that title's object and
     * overwrites it with this object's own entries.
     */
    public static final String PROTOTYPE = "prototype";

    /**
     * Return a set of unique titles.
     * 
     * @return
     */
    public Iterable<? extends String> getTitles();

    /**
     * Return the object stored under the given title.
     * 
     * @param title
     * @return
     */
    Map<String, String> getObjectByTitle(String title, String... options);

}
