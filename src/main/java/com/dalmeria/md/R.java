package com.dalmeria.md;

public final class R {

    private R() {
    }
}
