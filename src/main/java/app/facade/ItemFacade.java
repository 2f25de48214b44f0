package app.facade;

import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.Iterator;
import java.util.List;

/**
 * Static entry points that forward to the item helpers; it adds no state of its own.
 */
public final class ItemFacade {
    public static Sequence toItem(Function0 result) {
        return SequencesKt.generateSequence(result);
    }

    public static Sequence fromIterator(final Iterator iterator) {
        return SequencesKt.asSequence(iterator);
    }

    /**
     * Collects the given item into a List through SequencesKt.
     */
    public static List toList(final Sequence item) {
        return SequencesKt.toList(item);
    }
}
