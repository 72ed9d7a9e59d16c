package com.alrolix.lcommon.util;

/**
 * Two values kept together, such as a game name and its turn number.
 */
public class Pair<L, R> {

    public L left;

    public R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }
}
