// Stand-in for the Paper API: BookMeta, the title, author and pages of a book.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;

public class BookMeta extends ItemMeta {
    private Component title, author;
    private List<Component> pagine = new ArrayList<>();

    public BookMeta title(Component t) { title = t; return this; }
    public BookMeta author(Component a) { author = a; return this; }
    public BookMeta pages(List<Component> p) { pagine = new ArrayList<>(p); return this; }

    @Override
    public BookMeta clone() {
        BookMeta c = (BookMeta) super.clone();
        c.pagine = new ArrayList<>(pagine);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((BookMeta) o).title, title) && Objects.equals(((BookMeta) o).author, author)
                && ((BookMeta) o).pagine.equals(pagine);
    }

    @Override public int hashCode() { return Objects.hash(super.hashCode(), title, author, pagine); }
}
