/*
 * Mutable item holder: text fields, a raw children list that is never reassigned, a position, a
 * long fetchedAt and a selection flag.
 */
package tv.perde.app;

import java.util.ArrayList;

public final class ItemData {
    public String title;
    public String url;
    public String imageUrl;
    public String category;
    public String description;
    public final ArrayList children = new ArrayList<>();
    public int position;
    public long fetchedAt;
    public boolean selected;
}
