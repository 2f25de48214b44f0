package app.facade;

import functions.Producer;

import java.util.Iterator;
import java.util.List;

/**
 * Static entry points that forward to the item helpers; it adds no state of its own.
 */
public final class ItemFacade extends ItemCollections {
    public static Item toItem(Producer result) {
        return ProducerItems.fromProducer(result);
    }

    public static Item fromIterator(final Iterator iterator) {
        return IteratorItems.wrapIterator(iterator);
    }

    /**
     * Collects the given item into a List through ItemCollections.
     */
    public static List toList(final Item item) {
        return ItemCollections.collectToList(item);
    }
}
