/*
 * Marker: Scaler leaves the own font of implementing components unscaled.
 */
package org.welrano.common.gui.scaling;

public interface IPreScaled {

}
