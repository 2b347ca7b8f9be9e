// Stands in for the swipe button library's state listener (com.ebanx.swipebtn, not served).
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
