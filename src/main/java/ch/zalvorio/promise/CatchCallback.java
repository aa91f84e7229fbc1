package ch.zalvorio.promise;

/**
 * capture sees a rejection reason; exception sees a RuntimeException and returns the reason that
 * the following promise is rejected with, or throws to keep it excepted.
 */
public interface CatchCallback<C> {
    void capture(C reason);

    C exception(RuntimeException e);
}
