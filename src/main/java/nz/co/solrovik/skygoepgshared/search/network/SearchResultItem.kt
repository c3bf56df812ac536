package nz.co.solrovik.skygoepgshared.search.network

/**
 * The adapter handles only SearchResultGroup and SearchResultEvent; other implementations throw.
 */
interface SearchResultItem{
    //Marker interface
}
