/*
 * Exposes a list of items, its awaiting helper, and removal by position.
 */
package co.cybetix.swipetodelete;

import java.util.List;

public interface STDInterface<T> {

    STDAwaiting getSTDAdapterHelper();

    List<T> getItems();

    void removingFromItems(int position);
}
