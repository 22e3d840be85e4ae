/*
 * Gson-shaped pair of a filter identifier and its chosen value.
 */
package io.valralor.android.dev.reader.Entities;

public class EntityIssueFilterSend {
    public String ident;
    public String value;
}
