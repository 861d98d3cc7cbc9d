/*
 * Empty interface that only extends Marker and adds no members of its own.
 */
package app.mvp.contract;

import com.tellalor.mvp.Marker;

public interface MvpPresenterContract extends Marker {

}
