package ch.tachyon.tunnel.common;

/**
 * Alternative to java.lang.Cloneable that allows public cloning.
 *
 * @param <E> type of the object to be cloned
 */
public interface IPublicCloneable<E> extends Cloneable {

   /**
    * Clones the object.
    *
    * @return a clone of the object
    */
   E clone();

}
