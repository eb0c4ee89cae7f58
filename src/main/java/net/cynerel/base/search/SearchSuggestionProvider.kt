package net.cynerel.base.search

import android.content.SearchRecentSuggestionsProvider

/**
 * Keeps the queries SearchActivity saves and offers them as suggestions.
 */
class SearchSuggestionProvider : SearchRecentSuggestionsProvider() {
    init {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES)
    }

    companion object {
        const val AUTHORITY = "net.cynerel.base.search.SearchSuggestionProvider"
    }
}
