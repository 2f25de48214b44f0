package translate;

/** Continuous recognition found nothing in the last frame: the result on screen is cleared. */
public class ResultCleared {
}
