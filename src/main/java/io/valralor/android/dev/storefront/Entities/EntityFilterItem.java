/*
 * Gson shape of one storefront filter: its identifier, type and caption, plus the selectable
 * values, each an id and a name.
 */
package io.valralor.android.dev.storefront.Entities;

public class EntityFilterItem {
    public String ident;
    public String type;
    public String caption;
    public EntityFilterValue[] valueArray;

    public static class EntityFilterValue {
        public int id;
        public String name;
    }
}
