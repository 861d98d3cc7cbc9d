/*
 * Empty interface that only extends Action and adds no members of its own.
 */
package app.mvp.contract;

import com.tellalor.mvp.Action;

public interface MvpViewContract extends Action {

}
