package ch.tachyon.tunnel.common;

/**
 * Describes the direction of audio streams.
 */
public enum IoDirection {
   /**
    * INPUT has ordinal 0 and OUTPUT 1; reordering changes ordinal() and any value stored by it.
    */
   INPUT, OUTPUT
}
