// Stands in for the ads SDK's banner size class under its obfuscated name `d` (not served);
// the existing code only passes the constant `c` (most likely the smart banner size) along.
package com.google.android.gms.ads;

public final class d {

    public static final d c = new d();

    private d() {
    }
}
