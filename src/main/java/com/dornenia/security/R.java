package com.dornenia.security;

public final class R {
    private R() {}
}
