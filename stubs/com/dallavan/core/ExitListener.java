// Stands in for the exit callback of the maker's in-house ad library (not served).
package com.dallavan.core;

public interface ExitListener {
    void onExit();
}
