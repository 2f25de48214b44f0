package app.facade;

import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.Iterator;
import java.util.List;

/**
 * Static entry points that forward to Kotlin's sequence helpers; it adds no state of its own.
 */
public final class ItemFacade {
    public static Sequence generateSequence(Function0 nextFunction) {
        return SequencesKt.generateSequence(nextFunction);
    }

    public static Sequence fromIterator(final Iterator iterator) {
        return SequencesKt.asSequence(iterator);
    }

    /**
     * Collects the given sequence into a List through SequencesKt.
     */
    public static List toList(final Sequence sequence) {
        return SequencesKt.toList(sequence);
    }
}
