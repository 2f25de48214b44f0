/*
 * Keeps one Service, set once through a protected constructor.
 */
package app.holder;

public class ServiceHolder {
    private final Service wrapped;

    protected ServiceHolder(Service wrapped) {
        this.wrapped = wrapped;
    }
}
