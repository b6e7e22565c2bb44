/*
 * Plain holder for a resolution option: an id, a display name and a default-choice string.
 */
package com.elvevia.cloud;

public class ResolutionBean {
    public String defaultChoice;
    public String name;
    public int id;
}
