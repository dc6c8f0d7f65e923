package org.welrano.common.utils;

/**
 * Disposable.
  */
public interface IDisposable {
    /** Disposes this object.
     */
    void dispose();
}
