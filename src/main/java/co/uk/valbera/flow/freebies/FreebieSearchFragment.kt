/*
 * Turns the freebie list screen into a search screen. It sets search mode, deletes earlier search
 * results, and runs a server search each time the search layout reports a non-empty keyword while
 * the device is online.
 */
package co.uk.valbera.flow.freebies

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import co.uk.valbera.extension.Mode
import co.uk.valbera.extension.isOnline
import co.uk.valbera.model.FreebieWrapper

class FreebieSearchFragment : FreebieListFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mode = MODE_SEARCH

        clearSearchResult()

        showSearchLayout(true) {
            keyword = it

            // A null or empty keyword clears the old results instead of searching.
            if((keyword?.length ?: 0) > 0) {
                if (context.isOnline(Mode.ALERT)) {
                    getFreebiesServer()
                }
            } else {
                clearSearchResult()
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun clearSearchResult() {
        // Search results are wrappers stored with categoryId equal to MODE_SEARCH, and this delete
        // runs asynchronously.
        realm?.executeTransactionAsync {
            it.where(FreebieWrapper::class.java).equalTo("categoryId", MODE_SEARCH)
                    .findAll().deleteAllFromRealm()
        }
    }
}
