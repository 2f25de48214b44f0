package app.holder;

/** The service a ServiceHolder keeps. */
public interface Service {
}
