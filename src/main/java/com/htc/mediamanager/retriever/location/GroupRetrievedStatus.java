package com.htc.mediamanager.retriever.location;

/**
 * Outcome of a city-name lookup, as returned by the hook action handlers.
 */
public enum GroupRetrievedStatus {
    RETRIEVED,
    RETRIEVED_WITHOUT_RESULT,
    UNRETRIEVED
}
